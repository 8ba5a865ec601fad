/*
 * Back handler for the not-supported state that finishes the ScanHandle screen it holds.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.view.View;

/**
 * Closes the scan screen.
 */
class NotSupportBackClickListener implements View.OnClickListener {
	private final ScanHandle handle;

	NotSupportBackClickListener(ScanHandle handle) {
		this.handle = handle;
	}

	@Override
	public void onClick(View v) {
		handle.finish();
	}
}
