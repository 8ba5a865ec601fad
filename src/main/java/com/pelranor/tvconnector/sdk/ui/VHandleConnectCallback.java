package com.pelranor.tvconnector.sdk.ui;

import com.pelranor.tvconnector.sdk.PelranorConnectManager;

/**
 * A phone connected: the phone screen goes on, on the UI thread.
 */
class VHandleConnectCallback implements PelranorConnectManager.ConnectCallback {
	private final PelranorVHandle activity;

	VHandleConnectCallback(PelranorVHandle activity) {
		this.activity = activity;
	}

	@Override
	public void onConnected() {
		// The callback need not come on the UI thread, and onConnected changes the screen.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.onConnected();
			}
		});
	}
}
