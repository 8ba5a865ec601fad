package com.pelranor.tvconnector.sdk.ui;

import android.content.Intent;

/**
 * Opens the welcome screen once both the config load and the splash time are done.
 */
class LaunchNextRunnable implements Runnable {
	private final LoadCfgActivity activity;

	LaunchNextRunnable(LoadCfgActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Both flags must be set, so only whichever of the two finishes last opens the screen.
		// isFinishing stops a second launch.
		if (activity.dataReady && activity.timeoutReached && !activity.isFinishing()) {
			activity.startActivity(new Intent(activity, HelloActivity.class));
			activity.finish();
		}
	}
}
