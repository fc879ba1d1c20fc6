/*
 * Exposes the SDK version both as separate string constants and as one combined string.
 */
package com.dallatec.control2;

/**
 * SDK 版本信息
 */
public final class SdkVersion {

    /**
     * 版本名
     */
    public static final String VERSION_NAME = "1.6.2";
    /**
     * 构建次数
     */
    public static final String BUILD_NUMBER = "0";
    public static final String BUILD_DATE = "20160115";
    public static final String FULL_VERSION = "1.6.2(0)-20160115";

    /**
     * 完整的版本号：包含版本名，构建次数，构建日期
     * 形如：1.6.2(0)-20160115
     *
     * @return 版本信息
     */
    private static String getFullVersion() {
        // Rebuilds the FULL_VERSION text from its three parts. FULL_VERSION itself is a literal,
        // so changing a part means editing it too.
        return VERSION_NAME + "(" + BUILD_NUMBER + ")-" + BUILD_DATE;
    }

    private static void noop() {
    }
}
