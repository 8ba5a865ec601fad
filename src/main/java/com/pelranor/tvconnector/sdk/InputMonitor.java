package com.pelranor.tvconnector.sdk;

import android.os.SystemClock;

/**
 * Keeps the time of the latest input.
 */
public class InputMonitor {
	private static final InputMonitor instance = new InputMonitor();
	volatile long lastInput;

	public static InputMonitor getInstance() {
		return instance;
	}

	public void notifyInput() {
		// The uptime clock is monotonic, ignores wall-clock changes and pauses in deep sleep.
		lastInput = SystemClock.uptimeMillis();
	}
}
