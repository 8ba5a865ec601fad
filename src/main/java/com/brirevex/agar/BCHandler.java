/*
 * Wraps Android calls that depend on the platform version, finding them by reflection so that
 * missing methods are skipped rather than failing. The constructor builds a table of WebSettings
 * setter names with their values and resolves each to a Method. configureWebview later applies
 * only the setters that resolved. It also looks up the wired-headset check and the API level, maps
 * MediaPlayer error codes to constant names, and starts lifecycle registration by loading a class
 * by name.
 */
package com.brirevex.agar;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class BCHandler {
	Map<String, Object> mWebSettings;
	Method mIsWiredHeadsetOn;
	int mAPIlevel;
	Map<String, Method> mWebSettingsMethods;

	BCHandler() {
		mWebSettings = new HashMap<String, Object>();
		mWebSettings.put("setAllowContentAccess", false);
		mWebSettings.put("setAllowFileAccessFromFileURLs", false);
		mWebSettings.put("setAllowUniversalAccessFromFileURLs", false);
		mWebSettings.put("setCacheMode", WebSettings.LOAD_NO_CACHE);
		mWebSettings.put("setDefaultTextEncodingName", "UTF-8");
		mWebSettings.put("setGeolocationEnabled", true);
		mWebSettings.put("setJavaScriptEnabled", true);
		mWebSettings.put("setLayoutAlgorithm", WebSettings.LayoutAlgorithm.NORMAL);
		mWebSettings.put("setMediaPlaybackRequiresUserGesture", false);
		mWebSettings.put("setSaveFormData", false);
		mWebSettings.put("setSavePassword", false);
		mWebSettings.put("setSupportZoom", false);
		mWebSettings.put("setUseWideViewPort", false);
		mWebSettingsMethods = new HashMap<String, Method>();
		mAPIlevel = 0;
		try {
			// Left null if absent, in which case AM_isWiredHeadsetOn returns false.
			mIsWiredHeadsetOn = AudioManager.class.getMethod("isWiredHeadsetOn");
		} catch (Exception e) {}
		try {
			mAPIlevel = Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (Exception e) {
			// Fallback when SDK_INT cannot be read: parses the older string field.
			mAPIlevel = Integer.parseInt(Build.VERSION.SDK);
		}
		for (Map.Entry<String, Object> entry : mWebSettings.entrySet()) {
			String name = entry.getKey();
			Class<?> arg_class = entry.getValue().getClass();
			// getMethod needs exact parameter types, so boxed values are matched against primitive
			// setters; String and LayoutAlgorithm keep their own class.
			if (arg_class == Integer.class)
				arg_class = int.class;
			else if (arg_class == Boolean.class)
				arg_class = boolean.class;
			try {
				mWebSettingsMethods.put(name, WebSettings.class.getMethod(name, arg_class));
			} catch (NoSuchMethodException e) {
				Agar.LogDebug("No websettings method %s %s", name, arg_class);
			}
		}
		Agar.LogDebug("mWebSettingsMethods %s", mWebSettingsMethods);
	}

	boolean AM_isWiredHeadsetOn(AudioManager aman) {
		try {
			if (mIsWiredHeadsetOn != null)
				return (Boolean)mIsWiredHeadsetOn.invoke(aman);
		} catch (Exception e) {
			Agar.LogDebug("isWiredHeadsetOn", e);
		}
		return false;
	}

	void configureWebview(WebView wv, String appName, String appVersionCode) {
		WebSettings ws = wv.getSettings();
		ws.setUserAgentString(String.format("%s (Brirevex %s %s)",
				ws.getUserAgentString(), appName, appVersionCode));
		// A setter that throws is reported, and the remaining setters are still applied.
		for (String method : mWebSettingsMethods.keySet()) {
			try {
				Agar.LogDebug("%s %s", method, mWebSettings.get(method));
				mWebSettingsMethods.get(method).invoke(ws, mWebSettings.get(method));
			} catch (Exception e) {
				Agar.reportException(e);
			}
		}
	}

	/**
	 * Returns the first public MediaPlayer field named MEDIA_ERROR_* whose value equals code, or
	 * the code as a decimal string (Locale.US keeps ASCII digits).
	 */
	String mediaError(int code) {
		for (Field field : MediaPlayer.class.getFields()) {
			try {
				if (field.getName()
						.startsWith("MEDIA_ERROR_")
						&& field.getInt(null) == code) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (NullPointerException e) {
			}
		}
		return String.format(Locale.US, "%d", code);
	}

	void registerForLifecycleCallbacks(Application app) {
		try {
			Class.forName("com.brirevex.agar.ActivityLifecycle")
					.getDeclaredConstructor(Application.class)
					.newInstance(app);
			Agar.LogDebug("registered for activity lifecycle callbacks");
		} catch (Throwable e) {
			Agar.LogDebug("failed to register for activity lifecycle", e);
		}
	}

}
