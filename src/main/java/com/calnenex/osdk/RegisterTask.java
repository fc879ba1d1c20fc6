/*
 * Runnable that holds a user profile and a registration callback and, when run, passes both
 * unchanged to the manager's register method.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.EcgOpenApiCallback.RegisterCallback;

final class RegisterTask implements Runnable {
	final EcgManager manager;

	private final UserInfo userInfo;

	private final RegisterCallback callback;

	RegisterTask(EcgManager ecgManager, UserInfo userInfo, RegisterCallback registerCallback) {
		this.manager = ecgManager;
		this.userInfo = userInfo;
		this.callback = registerCallback;
	}

	@Override
	public final void run() {
		manager.register(userInfo, callback);
	}
}
