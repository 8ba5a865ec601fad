package com.pelranor.tvconnector.sdk.utils;

import android.util.Log;

/**
 * Debug logging through android.util.Log, tagged with the class name.
 */
public class Logger {
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> clz) {
		// Builds a new Logger on every call. The tag is the simple name, for example
		// "ConfigUtils".
		return new Logger(clz.getSimpleName());
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Log writes at once, so there is nothing held back to flush.
	 */
	public static void flush() {
	}
}
