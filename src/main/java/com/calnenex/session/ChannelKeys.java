/*
 * Shared string constants naming the trend, main and rr channels.
 */
package com.calnenex.session;

/**
 * Channel name keys.
 */
public interface ChannelKeys {
    String trendKey = "trend";
    String mainKey = "main";
    String rrKey = "rr";
}
