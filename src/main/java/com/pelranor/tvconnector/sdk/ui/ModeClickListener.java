/*
 * Click handler on the welcome screen that opens ScanHandle from the HelloActivity it holds,
 * starting the gamepad scan.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.content.Intent;
import android.view.View;

/**
 * Gamepad mode: scan for the gamepad.
 */
class ModeClickListener implements View.OnClickListener {
	private final HelloActivity activity;

	ModeClickListener(HelloActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, ScanHandle.class));
	}
}
