/*
 * Retry handler for the network error state that returns to state 0, the insert prompt, then
 * starts a fresh scan.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.view.View;

/**
 * Shows the insert prompt and scans again.
 */
class NetworkRetryClickListener implements View.OnClickListener {
	private final ScanHandle handle;

	NetworkRetryClickListener(ScanHandle handle) {
		this.handle = handle;
	}

	@Override
	public void onClick(View v) {
		handle.showState(0);
		handle.startScan();
	}
}
