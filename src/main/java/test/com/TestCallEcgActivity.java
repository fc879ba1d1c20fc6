/*
 * Loads the TestCallEcg native library when the class is first used and exposes its ECG routines
 * as static native methods. isLoaded reports whether the load succeeded; calling a native method
 * after a failed load throws UnsatisfiedLinkError.
 */
package test.com;

import android.util.Log;

public class TestCallEcgActivity {

    private static boolean loaded = false;

    static {

        try {
            // A missing library is caught and logged, so loading this class still succeeds.
            System.loadLibrary("TestCallEcg");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e("JNI", "WARNING: Could not load libTestCallEcg.so");
            loaded = false;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * 库初始化
     *
     * @param FPS 帧率
     */
    public static native void ECG_init(int FPS);

    /**
     * 60Hz陷波滤波
     */
    public static native short[] ECG_Filter_Notch_60Hz(short[] iswav_data);

    /**
     * 心电算法初始化
     */
    public static native void ECG_Ana_init();

    /**
     * 送入到心电算法 返回数据
     */
    public static native short[] ECG_main_proc(short[] iswav_data);

    public static native short[] ECG_Sink_Filter(short[] wav_in);

    /**
     * 初始化滤波器
     */
    public static native void ECG_Filter_init();

    /**
     * 取得算法版本号
     */

    public static native int ECG_getVersion();

}
