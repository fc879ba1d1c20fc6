package com.calnenex.osdk.ecgbrowser;

import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * util class to process touch gestures
 *   handles two finger zoom gestures and taps on the left and center thirds
 */
public final class TouchGestureHandler {

	//Installation & callback
	ViewActionListener listener;
	void setListener(ViewActionListener listener) { this.listener = listener; }

	//Multi touch handling
	static final int //Touch mode
		MODE_IDLE=0, MODE_ACTIVE=1, MODE_PINCH=2, MODE_SCROLL=3;
	static final int //result of touch event processing
		RESULT_NONE =-1, RESULT_INVALID=-2, RESULT_CANCELLED = -3;
	static final int NO_POINTER = -1; //constant
	float lastX = -1, lastY=-1; //("lead dot") first point of contact
	float lastX2 = -1, lastY2 = -1; //("handle dot"): slide origin of touch


	//Gesture timing control
	static final long GESTURE_DEBOUNCE_MS = 300; //transition time for gestures
	/**
	 * Three debounce periods, 900 ms.
	 */
	static final long HOLD_DELAY_MS = 3*GESTURE_DEBOUNCE_MS;
	long lastGestureTime = 0; //time when gesture was complete, debounce
	static private boolean isActiveMode(int mode) { 	return (mode == TouchGestureHandler.MODE_ACTIVE); 	}
	static private boolean isNoPointer(int engagedPointerId) { return (engagedPointerId == NO_POINTER); }
	RectF bounds = new RectF();  //bounds of the view this handler is attached to
	boolean enabled = true;  //don't process touch events if disabled



	/**
	 * process the given touch event
	 * @param event
	 * @return handled
	 */
	boolean handleTouch(MotionEvent event) {
		int action = event.getActionMasked();
		//===MOVE===//, pinch
		if (action == MotionEvent.ACTION_MOVE) {
			// Negative coordinates mark "no touch in progress"; a move without a prior down is
			// ignored.
			if (lastX >= 0 || lastY >= 0) {
				float x = event.getX(0); 		//lead point
				float y = event.getY(0);
				//pinch
				if ((event.getPointerCount() > 1) && (lastX2 >= 0 || lastY2 >= 0) && enabled) {
        			// After a zoom fires, further pinch moves are dropped for 300 ms so one
        			// gesture yields one zoom.
        			if ((System.currentTimeMillis() - lastGestureTime) < GESTURE_DEBOUNCE_MS) { return false; } /* avoid double-zoom */
					float x2 = event.getX(1); 	//new handle point
					float y2 = event.getY(1);
					//detect the zoom mode
					float newWidth = Math.abs(x-x2); 
					float newHeight = Math.abs(y-y2);
					float oldWidth = Math.abs(lastX-lastX2); 
					float oldHeight = Math.abs(lastY-lastY2);
					//X-Y gradient of 2 pointers
					float lastK = (Math.abs(y-lastY)/Math.abs(x-lastX));
					float newK = (Math.abs(y2-lastY2)/Math.abs(x2-lastX2));
					//gradient less than 0.57ish-->(x,y) or (x2,y2)'s X lengthens
					if(lastK <= 0.577 && newK <= 0.577)
					{
						float ratioX = newWidth/oldWidth;
						// Only small changes between move events count, within about plus or minus
						// 10 percent; a larger jump is treated as noise.
						if( ratioX > 0.909 && ratioX< 1.1){
							if (ratioX > 1) 
							{ //zoom in 
								listener.zoomInHorizontal();
								lastGestureTime = System.currentTimeMillis();
								return true;
							} else if (ratioX < 1) 
							{ 			// zoom out
								listener.zoomOutHorizontal();
								lastGestureTime = System.currentTimeMillis();
								return true;
							}
						}
						
					}//gradient more than 1.73ish-->(x,y) or (x2,y2)'s Y lengthens
					else if(lastK >= 1.732 && newK >= 1.732)
					{
						float ratioY = newHeight/oldHeight;
						if(ratioY > 0.909 && ratioY< 1.1){
							if (ratioY > 1)
							{ //zoom in 
								listener.zoomInVertical();
								lastGestureTime = System.currentTimeMillis();
								return true;
							}else if (ratioY < 1)
							{ 			// zoom out
								listener.zoomOutVertical();
								lastGestureTime = System.currentTimeMillis();
								return true;
							}
						}
						
					}//gradient between 0.57 and 1.73-->(x,y) or (x2,y2) moves
					else if(lastK > 0.577 && lastK < 1.732 && newK > 0.577 && newK < 1.732)
					{
						
						// Diagonal moves compare whichever axis the lead finger moved more along.
						float ratioX = Math.abs(x-lastX) >= Math.abs(y-lastY)?(newWidth/oldWidth):(newHeight/oldHeight);
						if( ratioX > 0.909 && ratioX< 1.1){
							if (ratioX > 1)
							{ //diagonal spread
								listener.onCenterTap();
								lastGestureTime = System.currentTimeMillis();
								return true;
							}else if (ratioX < 1)
							{ 			// diagonal pinch
								listener.onLeftTap();
								lastGestureTime = System.currentTimeMillis();
								return true;
							}
						}
					}
	        		// The handle dot updates only when no zoom fired, so the ratio builds up
	        		// across small moves.
	        		lastX2 = x2; lastY2 = y2; 	//update handle dot
				}
				lastX = x; lastY = y; 			//update 'lead dot' anyway
				//--
			} //touch (start-)moved
		} else 
		//===DOWN===//
		if (action == MotionEvent.ACTION_DOWN) { 	/* start touch */
			lastX = event.getX(0);
			lastY = event.getY(0);
			if (enabled && bounds.contains(lastX, lastY)) {
				// Left third triggers a left tap, middle third a center tap; the right third is
				// consumed with no callback.
				if (lastX < (bounds.left+(bounds.width()/3))) {
					listener.onLeftTap();
				} else if (lastX < (bounds.left+((bounds.width()*2)/3))) {
					listener.onCenterTap();
				}
				// Returning true on down inside bounds claims the following move events.
				return true; 	//DOWN-MOVE sequence inside bounds - consumed by me
			}
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) { 	/* second finger: the handle dot */
			lastX2 = event.getX(1);
			lastY2 = event.getY(1);
		} else //===UP===//
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) 
		{ 	//touch end
				//--
				lastX = 0; lastY = 0;
				lastX2 = 0; lastY2 = 0;
				//--
				if (action == MotionEvent.ACTION_POINTER_UP) {
					// Pointer up sets -1, which disables moves until the next down; a full up
					// leaves 0, which does not.
					lastX = -1; lastY = -1; 	//reset lead dot if only handle-dot left
				}
				return false;
		}
		//---(end)---//
		return false;
	}
}
