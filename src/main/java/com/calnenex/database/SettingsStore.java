/*
 * Stores the signed-in account, a session id and an ECG power-filter mode in one private
 * SharedPreferences file. Every public method is synchronized on the instance, and each value is
 * committed synchronously with its own edit, so a save writes one key at a time. getAccount reads
 * the fields back into a new UserAccount with empty-string defaults, and clearAll blanks only the
 * account keys.
 */
package com.calnenex.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本类主要用来存储应用程序全局信息，其使用的存储方式为SharedPreferences。
 *
 */
public final class SettingsStore {

	private SharedPreferences prefs;

	/**
	 * The keys are opaque labels. Renaming one orphans the values already saved under the old key.
	 */
	private static final String KEY_USER_ID = "Key_1",
	KEY_SESSION_ID = "Key_21",
	KEY_PHONE = "Key_2",
	KEY_DEVICE_ID = "Key_8",
	KEY_NAME = "Key_3",
	KEY_EMAIL = "Key_4",
	KEY_TOKEN = "Key_5",
	KEY_NICKNAME = "Key_6",
	KEY_ADDRESS = "Key_7";

	public static final String ECG_POWER_FILTER_KEY = "KEY_ECG_POWER_FILTER";

	public SettingsStore(Context ctx) {
		if (prefs == null) {
			// Uses the application context, so the store keeps no reference to the shorter-lived
			// context passed in.
			prefs = ctx.getApplicationContext().getSharedPreferences(
					"mhealth365-settings", Context.MODE_PRIVATE);
		}
	}

	/**
	 * 保存sessionId。
	 *
	 * @param sessionId
	 */
	public synchronized void setSessionId(String sessionId) {
		prefs.edit().putString(KEY_SESSION_ID, sessionId).commit();
	}

	/**
	 * 获取sessionId。
	 *
	 * @return 返回sessionId，未保存时为空字符串。
	 */
	public synchronized String getSessionId() {
		return prefs.getString(KEY_SESSION_ID, "");
	}

	/**
	 * 当传入的sessionId与当前保存的相同时，清除sessionId。
	 *
	 * @param sessionId
	 */
	private synchronized void clearSessionIdIfEquals(String sessionId) {
		// A null argument is ignored. Only a non-empty stored id that matches exactly is cleared,
		// so a stale id does not erase a newer one.
		if (sessionId == null) {
			return;
		}
		String currentSessionId = getSessionId();
		if (!currentSessionId.equals("")
				&& currentSessionId.equals(sessionId)) {
			setSessionId("");
		}
	}

	/**
	 * 清除所有信息。
	 *
	 */
	public synchronized void clearAll() {
		// Each key gets its own edit and commit, so a failure partway leaves some fields cleared
		// and others not. The session id (KEY_SESSION_ID) and the power filter are kept.
		prefs.edit().putString(KEY_PHONE, "").commit();
		prefs.edit().putString(KEY_USER_ID, "").commit();
		prefs.edit().putString(KEY_NAME, "").commit();
		prefs.edit().putString(KEY_EMAIL, "").commit();
		prefs.edit().putString(KEY_TOKEN, "").commit();
		prefs.edit().putString(KEY_NICKNAME, "").commit();
		prefs.edit().putString(KEY_ADDRESS, "").commit();
		prefs.edit().putString(KEY_DEVICE_ID, "").commit();
	}

	/**
	 * 保存用户账号信息。
	 *
	 * @param userId
	 * @param phone
	 * @param name
	 * @param email
	 * @param token
	 * @param nickname
	 * @param address
	 * @param deviceId
	 */
	public synchronized void saveAccount(String userId, String phone,
										 String name, String email, String token, String nickname,
										 String address, String deviceId) {
		// A null value removes that key, which getAccount then reads back as an empty string.
		prefs.edit().putString(KEY_PHONE, phone).commit();
		prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
		prefs.edit().putString(KEY_USER_ID, userId).commit();
		prefs.edit().putString(KEY_NAME, name).commit();
		prefs.edit().putString(KEY_EMAIL, email).commit();
		prefs.edit().putString(KEY_TOKEN, token).commit();
		prefs.edit().putString(KEY_NICKNAME, nickname).commit();
		prefs.edit().putString(KEY_ADDRESS, address).commit();
	}

	/**
	 * 获取用户账号信息。如果没有获取到，所有字段的值均为空字符串。
	 *
	 * @return
	 */
	public synchronized UserAccount getAccount() {
		// Missing keys default to empty strings, so every field of the result is non-null.
		String userId = prefs.getString(KEY_USER_ID, "");
		String phone = prefs.getString(KEY_PHONE, "");
		String deviceId = prefs.getString(KEY_DEVICE_ID, "");
		String name = prefs.getString(KEY_NAME, "");
		String email = prefs.getString(KEY_EMAIL,
				"");
		String token = prefs.getString(KEY_TOKEN, "");
		String nickname = prefs.getString(KEY_NICKNAME, "");
		String address = prefs.getString(KEY_ADDRESS, "");

		UserAccount userAccount = new UserAccount();
		userAccount.nickname = nickname;
		userAccount.token = token;
		userAccount.userId = userId;
		userAccount.email = email;
		userAccount.name = name;
		userAccount.phone = phone;
		userAccount.deviceId = deviceId;
		userAccount.address = address;
		return userAccount;
	}

	/**
	 * 设置心电滤波器的值
	 *
	 * @param filter
	 */
	public synchronized void setPowerFilter(test.com.filter.FilterMode filter) {
		// The mode is stored by its integer code, so reading it back relies on fromCode mapping
		// that same code.
		prefs.edit().putInt(ECG_POWER_FILTER_KEY, filter.code).commit();
	}

	/**
	 * 获取心电滤波器的值
	 *
	 * @return
	 */
	public synchronized test.com.filter.FilterMode getPowerFilter() {
		// With nothing saved, the code of FilterMode.NO is the default.
		return test.com.filter.FilterMode.fromCode(prefs.getInt(ECG_POWER_FILTER_KEY,
				test.com.filter.FilterMode.NO.code));
	}
}
