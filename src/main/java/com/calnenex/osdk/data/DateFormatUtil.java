/*
 * Converts time values between epoch milliseconds and several text patterns using SimpleDateFormat
 * in the default time zone and locale. Each private method builds a new formatter on every call
 * from the option code it is given, so calls share no formatter state. Every failure, whether the
 * input cannot be parsed or the option has no branch, is printed and returned as an empty string
 * instead of an exception.
 */
package com.calnenex.osdk.data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具
 * 
 */
public final class DateFormatUtil {
	public static final int MODE_COMPACT_DATETIME = 1;
	public static final int MODE_TIME = 2;
	public static final int MODE_DATE = 3;
	public static final int MODE_DATETIME = 4;
	
	public static final int FORMAT_OPTION_1 = 1; //yyyyMMddHHmmss
	public static final int FORMAT_OPTION_2 = 2; //HH-mm-ss
	public static final int FORMAT_OPTION_3 = 3; //yyyy-MM-dd
	public static final int FORMAT_OPTION_4 = 4; //yyyy-MM-dd HH:mm:ss
	public static final int FORMAT_OPTION_5 = 5;

	public static final int PARSE_OPTION_1 = 1; //long time
	public static final int PARSE_OPTION_2 = 2; //HH-mm-ss
	public static final int PARSE_OPTION_3 = 3; //yyyy-MM-dd
	public static final int PARSE_OPTION_4 = 4;
	public static final int PARSE_OPTION_5 = 5; //yyyy-MM-dd HH:mm

	/**
	 * 获取某一毫秒对应的时间格式化
	 * 
	 */
	private static String formatMillis(String timeStr, int option){
		SimpleDateFormat formatter = null;
		try {
			// A timeStr that is not a decimal long makes parseLong throw NumberFormatException,
			// and the catch turns that into "".
			long time = Long.parseLong(timeStr);
			Date date = new Date(time);
			if(option == FORMAT_OPTION_1){
				formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			}else if(option == FORMAT_OPTION_2){
				formatter = new SimpleDateFormat("HH-mm-ss");
			}else if(option == FORMAT_OPTION_3){
				formatter = new SimpleDateFormat("yyyy-MM-dd");
			}else if(option == FORMAT_OPTION_4){
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}
			// Options without a matching branch, FORMAT_OPTION_5 among them, leave formatter null
			// and end in the catch, so the caller gets "".
			return formatter.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 将yyyyMMddHHmmss形式的时间转换为指定类型
	 * 
	 */
	private static String parseCompactDate(String timeString, int option){
		SimpleDateFormat formatter = null;
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// SimpleDateFormat is lenient by default and parses from the start of the string, so
			// text after the fourteen digits is ignored, out-of-range fields roll over, and a
			// string too short for the pattern throws.
			Date date = inputFormat.parse(timeString);
			long timeLong = date.getTime();
			Date dateLong = new Date(timeLong);
			if(option == PARSE_OPTION_1){
				// PARSE_OPTION_1 skips formatting and returns the epoch milliseconds as a decimal
				// string.
				return timeLong + "";
			} else if(option == PARSE_OPTION_2){
				formatter = new SimpleDateFormat("HH-mm-ss");
			} else if(option == PARSE_OPTION_3){
				formatter = new SimpleDateFormat("yyyy-MM-dd");
			} else if(option == PARSE_OPTION_4){
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			} else if(option == PARSE_OPTION_5){
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			}
			return formatter.format(dateLong);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 将yyyy-MM-dd HH:mm:ss形式的时间转换为指定类型
	 * 
	 */
	private static String parseDateTime(String timeString, int option){
		SimpleDateFormat formatter = null;
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = inputFormat.parse(timeString);
			long timeLong = date.getTime();
			Date dateLong = new Date(timeLong);
			if(option == PARSE_OPTION_1){
				return timeLong + "";
			} else if(option == PARSE_OPTION_2){
				formatter = new SimpleDateFormat("HH-mm-ss");
			} else if(option == PARSE_OPTION_3){
				formatter = new SimpleDateFormat("yyyy-MM-dd");
			}else if(option == PARSE_OPTION_4){
				// Option 4 here produces the compact pattern, while in parseCompactDate it
				// produces the dashed pattern, so each method maps its own input pattern onto the
				// other.
				formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			}else if(option == PARSE_OPTION_5){
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			}
			return formatter.format(dateLong);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
