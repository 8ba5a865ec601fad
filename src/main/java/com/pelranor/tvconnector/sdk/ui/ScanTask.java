package com.pelranor.tvconnector.sdk.ui;

import com.pelranor.tvconnector.sdk.ConfigManager;
import com.pelranor.tvconnector.sdk.device.DeviceInfo;
import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

/**
 * While the scan screen runs, waits for a gamepad, then asks the config server for its profile:
 * found, the key hints follow; not there, state 2 (not supported); no answer, state 3.
 */
class ScanTask implements Runnable {
	/**
	 * Gap between device checks while no gamepad is connected.
	 */
	static final long POLL_MS = 300;
	private final ScanHandle handle;

	ScanTask(ScanHandle handle) {
		this.handle = handle;
	}

	private void show(final int state) {
		// showState touches views, so it runs through the handler and not on this thread.
		handle.handler.post(new Runnable() {
			@Override
			public void run() {
				handle.showState(state);
			}
		});
	}

	@Override
	public void run() {
		while (!handle.paused && !handle.isFinishing()) {
			DeviceInfo device = handle.deviceConnection.getCurrentDevice();
			if (device != null) {
				show(1);
				try {
					// For example, vendor 1118 and product 654 fetch server +
					// "device/1118_654.json". The server value must end with a slash.
					String profile = ConfigManager.fetch(ConfigUtils.getValue("server") + "device/"
							+ device.vendorId + "_" + device.productId + ".json");
					if (profile != null) {
						handle.handler.post(new Runnable() {
							@Override
							public void run() {
								ScanHandle.showHintAndFinish(handle);
							}
						});
					} else {
						show(2);
					}
				} catch (Exception e) {
					show(3);
				}
				// One lookup per run: whatever the answer, the task ends here, and a retry calls
				// startScan again.
				return;
			}
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
