/*
 * Runnable that starts a recording only when the recorder reports a connection, and turns each
 * expected failure into a startFailed code. A rejected argument maps to RECORD_FAIL_PARAMETER. An
 * IOException or a disconnected recorder maps to RECORD_FAIL_DEVICE_NO_RESPOND.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.EcgOpenApiCallback.RecordCallback;

import java.io.IOException;

final class StartRecordTask implements Runnable {
	final EcgManager manager;

	private final EcgOpenApiHelper.RECORD_MODE mode;

	private final RecordCallback callback;

	StartRecordTask(EcgManager ecgManager, EcgOpenApiHelper.RECORD_MODE mode, RecordCallback recordCallback) {
		this.manager = ecgManager;
		this.mode = mode;
		this.callback = recordCallback;
	}

	@Override
	public final void run() {
		// 先查询设备状态,设备有响应才开始采集
		if (manager.ecgEngine.recorder.isConnected()) {
			try {
				manager.startRecord(mode, callback);
				// Each branch returns right after its outcome, so exactly one result is reported
				// per run.
				return;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// These failure paths call the callback without a null check, so a callback must
				// be supplied.
				callback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_PARAMETER);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				callback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_DEVICE_NO_RESPOND);
				return;
			}
		}
		// Reached only when isConnected returned false.
		callback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_DEVICE_NO_RESPOND);
	}
}
