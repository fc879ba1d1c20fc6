package com.calnenex.osdk.ecgbrowser;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * a ticker that calls back periodically
 * 
 *
 */

public final class FrameTicker {

    /**
     * callback interface, called on each frame
     */
    public interface FrameListener {
        void onTickStart();
        void onTickEnd();
        void onStop();
    }
    
    long targetFps = 25;
    protected long frameIntervalMs = 1000/targetFps;  
    private long lastFrameTime = 0; 	//the time of the last frame
    Thread thread = null;
    AtomicBoolean running = new AtomicBoolean(false);
    String threadName = getClass().getSimpleName();
    float fps = 0;
    private long fpsWindowStart = 0;
    private long frameCount = 0;
    FrameListener listener = null;
    
    Runnable loopRunnable = new Runnable() {
        public void run() {
        	// The loop only exits once running turns false; stop() does not interrupt a sleep, so
        	// the exit can lag one frame interval.
        	while (running.get()) { tick();  }
	    	// now that the loop is done, we should never call the listener again
	    	listener = null; 
        }
    };    
    
   
    
    /**
     * start the ticker thread with the given listener.
     * @param listener
     */
    public void start(FrameListener listener) {
        if (running.get()) {
            return;
        }
        // The listener is stored before the thread starts so the first tick already sees it.
        this.listener = listener;
        running.set(true);
        thread = new Thread(loopRunnable, threadName);        
        thread.start();
        
    }

    /** * check if ticker is running
     */
    private boolean isRunning() {
        return running.get();
    }
    /**
     * set target FPS.
     */
    public void setTargetFps(int desiredFps) {
        targetFps = desiredFps;
        // Integer division: 25 fps gives 40 ms, 30 fps gives 33 ms; zero throws
        // ArithmeticException.
        frameIntervalMs = 1000/targetFps;    
    }
    /**
     * get target FPS<br/>
     * @return
     */
    private long getTargetFps() {
        return targetFps;
    }

    /**
     * get current FPS.
     * @return
     */
    private float getFps() {
        return fps;
    }
    
    /**
     * get the frame interval in milliseconds
     * @return
     */
    private long getFrameIntervalMs() {
        return frameIntervalMs;
    }
    public void setFrameIntervalMs(long desiredFrameIntervalMs) {
        this.frameIntervalMs = desiredFrameIntervalMs;
    }
    /**
     * stop
     */
    public void stop() {
        if (!running.get()) return;
        // The reference is dropped without joining, so a last tick may still be running after this
        // returns.
        thread= null;
		running.set(false);
    }

	private void clearListener(){
		this.listener = null;
	}
    
    /**
     * one loop frame: notifies the listener, updates the fps and sleeps until the next frame.
     */
    private void tick() {
        if (fpsWindowStart == 0) {
            fpsWindowStart = System.currentTimeMillis();
        }
        if (lastFrameTime == 0) {
            lastFrameTime = System.currentTimeMillis(); 
        }
        //--
        if (listener != null) { 	
	        // Running is checked before each callback so a stop between them skips the rest of the
	        // frame.
	        if (running.get()) { listener.onTickStart(); }
	        if (running.get()) { listener.onTickEnd(); frameCount++;	}
        }
        //--
        long now = System.currentTimeMillis();
        // FPS is recomputed once per window of at least one second, then the counter restarts.
        if ((now - fpsWindowStart) >= 1000L){
            float timeElapsedInSeconds = (now-fpsWindowStart)/1000f;
            if (timeElapsedInSeconds == 0) timeElapsedInSeconds = 1f;
            fps = frameCount / timeElapsedInSeconds; 	// frames per second
            fps = round1(fps);
            fpsWindowStart = now;
            frameCount = 0L;
        }
        //--
        long timeSinceLastFrame = (now - lastFrameTime);
        lastFrameTime = now;
        long actualTimePerFrame = timeSinceLastFrame;
        long desiredFrameInterval = getFrameIntervalMs();
        // Sleeps out the rest of the interval, e.g. 40 ms target and 15 ms spent gives 25 ms; an
        // overrun still sleeps 1 ms to yield.
        if (actualTimePerFrame < desiredFrameInterval) {
            actualTimePerFrame = desiredFrameInterval - actualTimePerFrame;
        } else {
            actualTimePerFrame = 1L;
        }
        //--
        try {
            Thread.sleep(actualTimePerFrame); 
        } catch (InterruptedException ex) {
           ex.printStackTrace();
        }
        // Reset after sleeping so the next measurement covers only the work of that frame, not the
        // sleep.
        lastFrameTime = System.currentTimeMillis();
        
    }

    
	private static float round1(float value) { /* x.x fps */
		// Rounds to one decimal, e.g. 24.96 becomes 25.0.
		return Math.round(value*10) / 10f;
	}
    
}
