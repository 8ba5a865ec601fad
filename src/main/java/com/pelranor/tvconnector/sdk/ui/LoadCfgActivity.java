/*
 * Shows a splash screen with a spinning loading image while ConfigManager loads the game config,
 * and starts PelranorScanService. onCreate builds the views and starts the service. onResume
 * starts a LoadCfgTimerThread and the spinner each time, but requests the config load, with a
 * LoadCfgListener, only on its first call per instance. The static helpers set the dataReady and
 * timeoutReached flags and post a LaunchNextRunnable, the latter only while paused is false.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelranor.tvconnector.sdk.ConfigManager;
import com.pelranor.tvconnector.sdk.service.PelranorScanService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;
import com.pelranor.tvconnector.sdk.utils.Logger;

public class LoadCfgActivity extends Activity {
	static Logger log = Logger.getLogger(LoadCfgActivity.class);
	/**
	 * dataReady and timeoutReached are set only through the static helpers below and are never
	 * cleared in this class.
	 */
	boolean dataReady = false;
	boolean timeoutReached = false;
	/**
	 * Created while the activity is being constructed, so posted runnables run on that thread's
	 * looper.
	 */
	Handler handler = new Handler();
	private RelativeLayout container;
	private View iconView;
	private TextView loadingText;
	private DisplayImageOptions imageOptions;
	private View loadingView;
	private RotateAnimation loadingAnimation;
	private LinearLayout loadingBar;

	/**
	 * Limits the config load to the first onResume of an instance; onDestroy resets it.
	 */
	private boolean resumed = false;

	// Posts the next step unless the activity is paused.
	static void postNextStep(LoadCfgActivity activity) {
		// A step requested while paused is dropped, not queued for later.
		if (!activity.paused) {
			activity.handler.post(new LaunchNextRunnable(activity));
		}
	}

	static void markTimeoutReached(LoadCfgActivity activity) {
		activity.timeoutReached = true;
	}

	static void markDataReady(LoadCfgActivity activity) {
		activity.dataReady = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
		LayoutHelper.init(this);
		setContentView(LayoutHelper.getLayoutId(this, "tvuoosdk_loadcfg"));
		container = (RelativeLayout) findViewById(LayoutHelper
				.getViewId(this, "tvuoosdk_container"));
		LayoutHelper.loadBackground(container, "assets://tvuoosdk/res/shanping.jpg",
				imageOptions, false);


		iconView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_id_icon"));
		LayoutHelper.loadBackground(iconView, "assets://tvuoosdk/res/shanpingkuang.png", imageOptions, false);
		// The frame at 1554,968 is 310 by 60. It holds the 27-square loading bar at 1571,985 and
		// the text at 1598,968, which starts right where the bar ends (1571 + 27), so these
		// positions must move together.
		LayoutHelper.setLayout(iconView, 310, 60, 1554, 968, 0);

		loadingBar = (LinearLayout) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_lllll"));//loadingBar
		LayoutHelper.setLayout(loadingBar, 27, 27, 1571, 985, 2);

		loadingView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_loading"));
		LayoutHelper.loadBackground(loadingView, "assets://tvuoosdk/res/shanping_loading.png",
				imageOptions, false);

		// The pivot is at half the view's own width and height, so the image spins about its
		// centre.
		loadingAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		loadingAnimation.setDuration(500);
		loadingAnimation.setInterpolator(new LinearInterpolator());
		// It spins indefinitely, at one turn per 500 ms. The animation is cleared in onPause and
		// restarted in onResume.
		loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);

		loadingText = (TextView) findViewById(LayoutHelper.getViewId(this,
				"tvuoosdk_txt2"));
		LayoutHelper.setLayout(loadingText, 266, 60, 1598, 968, 0);
		LayoutHelper.setTextSize(loadingText, 25);

		startService(new Intent(this, PelranorScanService.class));
		Logger.flush();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resumed = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here until onResume, postNextStep posts nothing.
		paused = true;
		loadingView.clearAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.debug("onResume");
		paused = false;
		// A new timer thread starts on every resume, including returns from a pause. The config
		// load below runs only on the first resume.
		new LoadCfgTimerThread(this).start();
		if (!resumed) {
			resumed = true;
			ConfigManager.getInstance().loadConfig(getApplicationContext(), new LoadCfgListener(this));
		}
		loadingView.startAnimation(loadingAnimation);
		paused = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		log.debug("onResume");
	}

	/**
	 * Read by postNextStep; set in onPause and cleared in onResume.
	 */
	boolean paused = false;
}
