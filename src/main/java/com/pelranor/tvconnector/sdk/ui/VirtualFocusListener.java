package com.pelranor.tvconnector.sdk.ui;

import android.view.View;

/**
 * Marks the phone mode's label while its button has focus.
 */
class VirtualFocusListener implements View.OnFocusChangeListener {
	private final HelloActivity activity;

	VirtualFocusListener(HelloActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Uses the gamepad mode's colours, so both labels mark focus the same way.
		activity.virtualModeLabel.setTextColor(hasFocus ? ModeFocusListener.FOCUSED : ModeFocusListener.NORMAL);
	}
}
