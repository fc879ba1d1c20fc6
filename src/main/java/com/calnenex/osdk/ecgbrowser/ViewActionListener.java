package com.calnenex.osdk.ecgbrowser;

/**
 * interface to callback user interactions
 */
public interface ViewActionListener {
	/**
	 * Also called for a diagonal pinch by the touch handler.
	 */
	public void onLeftTap();  					//user has tapped on left of screen, in left third
	/**
	 * Also called for a diagonal spread by the touch handler.
	 */
	public void onCenterTap();					//user has tapped on center of screen, in center third
	public void zoomInHorizontal();				//two fingers spread horizontally
	public void zoomOutHorizontal();			//two fingers pinch horizontally
	public void zoomInVertical();				//two fingers spread vertically
	public void zoomOutVertical();				//two fingers pinch vertically
	
}
