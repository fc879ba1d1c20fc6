/*
 * Runnable that captures an openId and a login callback and, when run, passes both to the
 * manager's login method, so the call can be handed to a thread or executor.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.EcgOpenApiCallback.LoginCallback;

final class LoginTask implements Runnable {
	final EcgManager manager;

	private final String openId;

	private final LoginCallback callback;

	LoginTask(EcgManager ecgManager, String openId, LoginCallback loginCallback) {
		this.manager = ecgManager;
		this.openId = openId;
		this.callback = loginCallback;
	}

	@Override
	public final void run() {
		// Callback may be null; login receives it unchanged.
		manager.login(openId, callback);
	}
}
