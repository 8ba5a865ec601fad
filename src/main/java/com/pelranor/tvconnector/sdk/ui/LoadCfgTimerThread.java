/*
 * Sleeps SPLASH_MS on its own thread, then marks the splash time reached and asks the activity to
 * take its next step.
 */
package com.pelranor.tvconnector.sdk.ui;

/**
 * The splash shows for at least SPLASH_MS.
 */
class LoadCfgTimerThread extends Thread {
	static final long SPLASH_MS = 2000;
	private final LoadCfgActivity activity;

	LoadCfgTimerThread(LoadCfgActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(SPLASH_MS);
		} catch (InterruptedException e) {
			// An interrupt leaves the time unmarked.
			return;
		}
		LoadCfgActivity.markTimeoutReached(activity);
		LoadCfgActivity.postNextStep(activity);
	}
}
