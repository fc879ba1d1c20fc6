/*
 * Mutable holder for the account fields that SettingsStore saves and restores. Every field starts
 * as an empty string.
 */
package com.calnenex.database;

/**
 * 用户帐号信息实体类
 *
 */
public final class UserAccount {

	public String userId = "";

	public String deviceId = "";

	public String phone = "";

	public String name = "";

	public String email = "";

	public String token = "";

	public String nickname = "";

	public String address = "";

	/**
	 * 拷贝一个{@link UserAccount}对象
	 *
	 * @param other
	 */
	public final void copyFrom(UserAccount other) {
		// Copies each field reference from other. A null argument throws NullPointerException.
		this.userId = other.userId;
		this.deviceId = other.deviceId;
		this.phone = other.phone;
		this.name = other.name;
		this.email = other.email;
		this.token = other.token;
		this.nickname = other.nickname;
		this.address = other.address;
	}

	/**
	 * 清除所有字段内容
	 *
	 */
	public final void clearFields() {
		this.userId = "";
		this.phone = "";
		this.deviceId = "";
		this.name = "";
		this.email = "";
		this.token = "";
		this.nickname = "";
		this.address = "";
	}

	/**
	 * 判断userId，deviceId是否相匹配
	 *
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if ((obj instanceof UserAccount)) {
			UserAccount other = (UserAccount) obj;
			boolean isEqualsUserIds = false;
			// Equality needs both userId and deviceId to be non-empty and equal. Accounts that
			// match on userId but have empty deviceIds are not equal, and an account with empty
			// ids is not equal even to itself.
			if ((other.userId != null)
					&& (!other.userId.equals(""))
					&& (other.userId.equals(this.userId))) {
				isEqualsUserIds = true;
			}
			boolean isEqualsDeviceIds = false;
			if ((other.deviceId != null)
					&& !other.deviceId.equals("")
					&& other.deviceId.equals(this.deviceId)) {
				isEqualsDeviceIds = true;
			}

			if (isEqualsUserIds && isEqualsDeviceIds) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否缺少必要字段的值。如果userId和deviceId缺少任何一个，就表示缺少必要字段的值。
	 *
	 * @return
	 */
	public final boolean isIncomplete() {
		// Requires non-null fields, because equals is called on them directly.
		if (userId.equals("") || deviceId.equals("")) {
			return true;
		} else {
			return false;
		}
	}
}
