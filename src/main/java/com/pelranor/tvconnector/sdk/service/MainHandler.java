package com.pelranor.tvconnector.sdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 0 (sent on every start command) restarts the scan thread.
 */
class MainHandler extends Handler {
	MainHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		// Other message codes are ignored. The restart runs on this handler's looper.
		if (msg.what == 0) {
			PelranorScanService.restartThread();
		}
	}
}
