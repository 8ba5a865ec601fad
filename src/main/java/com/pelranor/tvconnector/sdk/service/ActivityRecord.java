package com.pelranor.tvconnector.sdk.service;

import android.app.Activity;

/**
 * An activity that the scan service has seen in front, with the wrapper around its window callback.
 */
class ActivityRecord {
	Activity activity;
	boolean active;
	WindowCallbackWrapper callbackWrapper;
}
