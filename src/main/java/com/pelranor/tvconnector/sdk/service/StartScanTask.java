package com.pelranor.tvconnector.sdk.service;

import android.content.Context;
import android.content.Intent;

import com.pelranor.tvconnector.sdk.ui.ScanHandle;

/**
 * Opens the gamepad scan from the activity in front, or as a new task from the service.
 */
class StartScanTask implements Runnable {
	@Override
	public void run() {
		ActivityRecord record = PelranorScanService.currentRecord;
		Context context = record != null ? record.activity : PelranorScanService.instance;
		Intent intent = new Intent(context, ScanHandle.class);
		// Starting from the service, which is not an activity, needs a new task. Started from an
		// activity, the scan joins its task.
		if (record == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
