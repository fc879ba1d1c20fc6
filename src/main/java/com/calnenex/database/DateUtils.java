/*
 * Converts time strings between the compact yyyyMMddHHmmss form, epoch milliseconds and several
 * display patterns, using the device's default time zone and locale. Each method builds fresh
 * SimpleDateFormat objects per call, since instances of that class must not be shared across
 * threads, and turns any failure into an empty string after printing the stack trace. The codeFlag
 * argument picks the target pattern from the constants.
 */
package com.calnenex.database;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    public static final int CODE_MILLIS = 1;//ms
    public static final int CODE_TIME = 2;//HH-mm-ss
    public static final int CODE_DATE = 3;//yyyy-MM-dd
    public static final int CODE_DATETIME = 4;
    /**
     * The SHORT_ and LONG_ names are aliases with the same values as the CODE_ constants, so any
     * of them selects the same branch.
     */
    public static final int SHORT_MILLIS = CODE_MILLIS;
    public static final int SHORT_TIME = CODE_TIME;
    public static final int SHORT_DATE = CODE_DATE;
    public static final int SHORT_DATETIME = CODE_DATETIME;
    public static final int SHORT_MINUTE = 5;//yyyy-MM-dd HH:mm
    public static final int LONG_MILLIS = CODE_MILLIS;
    public static final int LONG_TIME = CODE_TIME;
    public static final int LONG_DATE = CODE_DATE;
    public static final int LONG_DATETIME = CODE_DATETIME;
    public static final int LONG_MINUTE = SHORT_MINUTE;


    /**
     * 时间戳long 转 yyyyMMddHHmmss
     * @param time 时间戳
     */
    public static String formatMillis(String time) {
        try {
            // Long.parseLong throws on null or non-digits, which the catch turns into "". Input
            // "0" gives the epoch start in the device's zone, written in this 14-digit form.
            Date date = new Date(Long.parseLong(time));
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            time = format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            time = "";
        }
        return time;
    }


    /**
     * 时间字符串转换为相关时间格式字符串
     * @param time 格式为 yyyyMMddHHmmss
     * @param codeFlag 目标编码
     */
    public static String formatDate(String time, int codeFlag) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            // parse is lenient by default, so out-of-range fields roll over (hour 25 moves into
            // the next day) instead of failing; a null time throws and yields "".
            Date d = f.parse(time);
            long milliseconds = d.getTime();
            Date date = new Date(milliseconds);
            SimpleDateFormat format = null;
            if (codeFlag == CODE_MILLIS) {
                // CODE_MILLIS returns early with the epoch value of the parsed time, which depends
                // on the device's time zone.
                time = String.valueOf(milliseconds);
                return time;
            } else if (codeFlag == CODE_TIME) {
                // Uses hyphens, so the time part 030405 becomes "03-04-05"; RecordDao builds
                // fileName from this.
                format = new SimpleDateFormat("HH-mm-ss");
            } else if (codeFlag == CODE_DATE) {
                format = new SimpleDateFormat("yyyy-MM-dd");
            } else if (codeFlag == CODE_DATETIME) {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
			else if (codeFlag == SHORT_MINUTE) {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            }

            // Any codeFlag other than 1 to 5 leaves format null, so this throws and the catch
            // returns "".
            time = format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            time = "";
        }
        return time;
    }


    /**
     * yyyy-MM-dd HH:mm:ss 时间字符串转换为相关时间格式字符串
     */
    private static String convertDateFormat(String time, int codeFlag) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = f.parse(time);
            long milliseconds = d.getTime();
            Date date = new Date(milliseconds);
            SimpleDateFormat format = null;
            if (codeFlag == CODE_MILLIS) {
                time = String.valueOf(milliseconds);
                return time;
            } else if (codeFlag == CODE_TIME) {
                format = new SimpleDateFormat("HH-mm-ss");
            } else if (codeFlag == CODE_DATE) {
                format = new SimpleDateFormat("yyyy-MM-dd");
            } else if (codeFlag == CODE_DATETIME) {
                // Here CODE_DATETIME maps to the compact yyyyMMddHHmmss form, the reverse of what
                // formatDate does with the same flag.
                format = new SimpleDateFormat("yyyyMMddHHmmss");
            }
			else if (codeFlag == SHORT_MINUTE) {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            }

            time = format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            time = "";
        }
        return time;
    }
}
