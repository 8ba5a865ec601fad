package com.pelranor.tvconnector.sdk.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's open screens, so that they can all be closed once a controller connects.
 */
public class ActivityStack {
	private static final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized void add(Activity activity) {
		activities.add(activity);
	}

	public static synchronized void remove(Activity activity) {
		activities.remove(activity);
	}

	public static synchronized void clear() {
		// Iterates a copy so that a remove from the same thread while an activity finishes cannot
		// break the loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
