/*
 * Click handler that finishes the PelranorVHandle screen it was given, closing the phone
 * controller screen.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.view.View;

/**
 * Closes the phone screen.
 */
class VHandleClickListener implements View.OnClickListener {
	private final PelranorVHandle activity;

	VHandleClickListener(PelranorVHandle activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
