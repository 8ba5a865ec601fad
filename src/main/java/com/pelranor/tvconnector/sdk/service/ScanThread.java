package com.pelranor.tvconnector.sdk.service;

import android.app.Activity;

/**
 * Until stopped, follows the resumed activity so that its gamepad buttons reach the service.
 */
class ScanThread extends Thread {
	static final long POLL_MS = 500;
	volatile boolean stopped = false;

	@Override
	public void run() {
		while (!stopped) {
			final Activity activity = PelranorScanService.currentActivity();
			// Posted so that record updates run only on the handler's thread.
			PelranorScanService.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity == null) {
						PelranorScanService.clearCurrentRecord();
					} else {
						PelranorScanService.trackActivity(activity);
					}
				}
			});
			try {
				// The stop flag can take up to POLL_MS to act. An interrupt ends the thread at the
				// next sleep.
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
