/*
 * Wraps a caller's login callback so that the manager's login state follows each result. On
 * success it sets the manager's loggedIn flag and, if the session's account is present and
 * complete, hands it to the upload task before forwarding to the caller. On failure it clears the
 * flag and forwards the message. The caller's callback may be null.
 */
package com.calnenex.osdk;

import com.calnenex.database.UserAccount;
import com.calnenex.osdk.EcgOpenApiCallback.LoginCallback;

final class LoginResultCallback implements LoginCallback {
	final EcgManager manager;

	private final LoginCallback callback;

	LoginResultCallback(EcgManager ecgManager, LoginCallback loginCallback) {
		this.manager = ecgManager;
		this.callback = loginCallback;
	}

	@Override
	public final void loginOk() {
		manager.loggedIn.set(true);
		UserAccount account = manager.sessionManager.getInfo();
		RecordUploader uploadTask = manager.uploadTask;
		// 将账户交给上传任务
		if (account != null && !account.isIncomplete()) {
			// The assignment is made while holding the uploader's lock object, so it is ordered
			// with any other code that synchronizes on that lock.
			synchronized (uploadTask.lock) {
				uploadTask.pendingInfo = account;
			}
		}
		if (callback != null) {
			callback.loginOk();
		}
	}

	@Override
	public final void loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG msg) {
		manager.loggedIn.set(false);
		if (callback != null) {
			callback.loginFailed(msg);
		}
	}
}
