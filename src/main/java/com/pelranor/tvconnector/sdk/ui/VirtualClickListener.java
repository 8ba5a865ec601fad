package com.pelranor.tvconnector.sdk.ui;

import android.content.Intent;
import android.view.View;

/**
 * Phone ("virtual") mode: connect a phone as the controller.
 */
class VirtualClickListener implements View.OnClickListener {
	private final HelloActivity activity;

	VirtualClickListener(HelloActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// HelloActivity stays open, so backing out returns to the mode choice.
		activity.startActivity(new Intent(activity, PelranorVHandle.class));
	}
}
