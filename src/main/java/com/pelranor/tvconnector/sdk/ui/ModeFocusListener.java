/*
 * Recolours HelloActivity's handleModeLabel as its button gains or loses focus: FOCUSED while
 * focus is held, NORMAL otherwise.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.graphics.Color;
import android.view.View;

/**
 * Marks the gamepad mode's label while its button has focus.
 */
class ModeFocusListener implements View.OnFocusChangeListener {
	/**
	 * VirtualFocusListener reads these too, so both mode labels share the same two colours.
	 */
	static final int FOCUSED = Color.parseColor("#ff18b4ed");
	static final int NORMAL = Color.parseColor("#ff979797");
	private final HelloActivity activity;

	ModeFocusListener(HelloActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		activity.handleModeLabel.setTextColor(hasFocus ? FOCUSED : NORMAL);
	}
}
