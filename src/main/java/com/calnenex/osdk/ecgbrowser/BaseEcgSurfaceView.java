/*
 * Base SurfaceView for ECG drawing that repaints itself on a timer and leaves the actual drawing
 * to subclasses. When the surface is created, it runs the subclass setup hook, discards any
 * previous FrameTicker and starts a new one at the stored fps. The ticker's listener runs
 * checkOnDrawing on tick start and doDrawFrame on tick end. doDrawFrame locks the holder's canvas,
 * calls drawFrame then drawFPS, and posts the canvas. Size, layout and destroy events are passed
 * on to abstract hooks; destroy stops the ticker first. getDrawingEcgImage renders the same
 * drawFrame into an off-screen bitmap.
 */
package com.calnenex.osdk.ecgbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class BaseEcgSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Taken from getHolder in the constructor; doDrawFrame locks and posts canvases through it.
     */
    private SurfaceHolder holder;                    // 用于控制 SurfaceView

    /**
     * 页面 FPS 的显示
     */
    private boolean showFps = false;

    /**
     * 页面需要更新的帧数
     */
    private int fps = 0;

    String name;                    // view 的名称
    protected Paint paint = new Paint();
    /**
     * The constructor overwrites this with 0, so subclasses see 0 until they set it themselves.
     */
    protected int gridSize = 100;    // 网格的大小
    protected int gridDivisions = 10;    // 相对应网格中每小格的个数

    /*
     * View 的最大尺寸与默认尺寸
     */
    protected int maxWidth = Integer.MAX_VALUE;
    protected int maxHeight = Integer.MAX_VALUE;
    /**
     * Used by onMeasure unless the parent gives an EXACTLY spec; it is capped by maxWidth and,
     * under AT_MOST, by the spec size.
     */
    protected int defaultWidth = 800;
    protected int defaultHeight = 480;

    /**
     * Falls back to the runtime class's simple name, so a subclass is reported under its own class
     * name until setName is called.
     */
    public String getName() {
        if (name == null)
            return getClass().getSimpleName();
        return name;
    }

    /**
     * 定时刷新帧的类
     */
    private FrameTicker frameLoop;

    /**
     * 帧刷新回调的监听器
     */
    FrameTicker.FrameListener frameCallback = new FrameTicker.FrameListener() {

        @Override
        public final void onStop() {
        }

        @Override
        public final void onTickStart() {
            // 每帧绘制前的检查
            checkOnDrawing();
        }

        @Override
        public final void onTickEnd() {
            // 绘制一帧
            doDrawFrame();
        }

    };

    public BaseEcgSurfaceView(Context context) {
        this(context, null, 0);
    }

    public BaseEcgSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public BaseEcgSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gridSize = 0;
        holder = getHolder();
        // Registering this object is what makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed below get called.
        holder.addCallback(this);
        setFocusable(true);

        // No ticker exists yet, so this only stores 50; the ticker built in surfaceCreated reads
        // it.
        setFPS(50);
        setZOrderOnTop(false);
        setZOrderMediaOverlay(true);
        // A translucent format lets content behind the surface show through wherever a frame
        // leaves pixels clear.
        getHolder().setFormat(PixelFormat.TRANSPARENT);  // 透明背景
    }

    public void setIsTop(boolean isTop) {
        setZOrderOnTop(isTop);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The subclass hook runs before the ticker starts, so the first tick already sees its
        // setup.
        surfaceCreated();
        // Stopping and dropping a leftover ticker keeps a re-created surface from being driven by
        // two loops.
        if (frameLoop != null) {
            frameLoop.stop();
            frameLoop = null;
        }
        frameLoop = new FrameTicker();
        frameLoop.setTargetFps(fps);
        frameLoop.start(frameCallback);
    }

    abstract void checkOnDrawing();

    private static void doNothing() {
    }

    public boolean isShowFPS() {
        return showFps;
    }

    public void setShowFPS(boolean showFps) {
        this.showFps = showFps;
    }

    /**
     * Returns the ticker's target rate, or 0 before the first surfaceCreated.
     */
    public long getmFramePerSec() {
        if (frameLoop == null)
            return 0;
        return frameLoop.targetFps;
    }

    public void setFPS(int fps) {
        // The stored value is used for the next ticker; a running ticker is also updated at once.
        this.fps = fps;
        if (frameLoop != null)
            frameLoop.setTargetFps(fps);
    }

    public void doDrawFrame() {
        Canvas c = null;
        try {
            // lockCanvas returns null when the surface is not valid, for example before creation
            // or after destruction; that frame is then skipped.
            c = holder.lockCanvas(null);
            if (c == null) {
                return;
            }
            c.save();
            drawFrame(c);
            drawFPS(c);
        } catch (Exception e) {
            // Drawing errors are printed rather than passed to the caller; the finally block still
            // posts the canvas.
            e.printStackTrace();
        } finally {
            // do this in a finally so that if an exception is thrown
            // during the above, we don't leave the Surface in an
            // inconsistent state
            if (c != null) {
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    protected void setmSetMaxSleepMS(long maxSleepMS) {
        if (frameLoop != null) {
            frameLoop.setFrameIntervalMs(maxSleepMS);
        }
    }

    /**
     * Default does nothing; it runs after drawFrame on every frame, so an override draws on top of
     * the trace.
     */
    public void drawFPS(Canvas c) {
    }

    public float getFPS() {
        if (frameLoop == null)
            return 0;
        return frameLoop.fps;
    }


    public abstract void surfaceCreated();

    public abstract void drawFrame(Canvas c);

    public abstract void changeSize();

    public abstract void changeLayout();

    public abstract void surfaceDestroyed();

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Format and size arguments are ignored, so changeSize has to read the view's own
        // dimensions.
        changeSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The ticker is stopped before the subclass hook so no further doDrawFrame runs against
        // the destroyed surface.
        if (frameLoop != null)
            frameLoop.stop();
        surfaceDestroyed();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureSize(defaultWidth, maxWidth, widthMeasureSpec),
                measureSize(defaultHeight, maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            changeLayout();
        }
    }

    /**
     * 根据测量规格计算尺寸。
     *
     * @param mDefaultSize 默认尺寸
     * @param mMaxSize     最大尺寸
     * @param measureSpec  测量规格
     * @return 测量后的尺寸
     */
    private static int measureSize(int mDefaultSize, int mMaxSize, int measureSpec) {
        // Example with default 800 and max Integer.MAX_VALUE: AT_MOST 600 gives 600, UNSPECIFIED
        // gives 800, and EXACTLY 1080 gives 1080 because that case ignores the maximum.
        int result = mDefaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = Math.min(mDefaultSize, mMaxSize);
                break;

            case MeasureSpec.AT_MOST:
                result = Math.min(Math.min(mDefaultSize, specSize), mMaxSize);
                break;

            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getDrawingEcgImage()
    {
        try
        {
            Bitmap bitmap = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas( bitmap );
            // In CLEAR mode the colour is not used and every pixel becomes transparent, so the
            // bitmap holds only what drawFrame paints.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            drawFrame( canvas );
            return bitmap;
        }
        catch (Exception e)
        {
            // For example, createBitmap throws when width or height is 0, as it is before layout;
            // the caller then receives null instead of an exception.
            return null;
        }
    }

}
