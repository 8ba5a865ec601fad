/*
 * Shows a full-screen info screen about the host app: its installed icon, replaced by a remote
 * icon from GameInfo when one loads, its label, developer and publisher text from the config keys
 * "cp" and "publish", and the package versionName. The activity adds itself to ActivityStack in
 * onCreate and removes itself in onDestroy, so PelranorVHandle.onConnected can clear it. Left and
 * right keys swap focus between two buttons, generic motion input is swallowed, and every time the
 * window gains focus while StateManager's mode is 1 a ConfirmDialog that cannot be cancelled is
 * shown.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranor.tvconnector.sdk.bean.GameInfo;
import com.pelranor.tvconnector.sdk.core.data.StateManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;
import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

public class UnderLineActivity extends Activity {

	// 所有view view的id必须以tvuoosdk_作为前缀
	private View backgroundView;
	private View bottomBarView;
	private View sideBarView;

	private TextView developerTitleText;

	private ImageView gameIconView;
	private TextView gameNameText;

	private View iconBackgroundView;

	private View developerIconView;
	private View developerLineView;
	private TextView developerText;

	private View publishIconView;
	private TextView publishTitleText;
	private View publishLineView;
	private TextView publishText;

	private View versionIconView;
	private TextView versionTitleText;
	private View versionLineView;
	private TextView versionText;

	private TextView logoText;

	private TextView statementText;

	private Button firstButton;
	private Button secondButton;

	private DisplayImageOptions imageOptions;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches pass through unchanged; only generic motion input is blocked below.
		return super.dispatchTouchEvent(event);
	} 
	
	/**
	 * Returning true marks every generic motion event as handled without passing it on, so none
	 * reach the views; this covers joystick axis events as well as mouse ones.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		//屏蔽鼠标事件
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Registered before any view is built and removed in onDestroy.
		ActivityStack.add(this);
		// Unlike PelranorVHandle, this screen passes false to the first option setter; the rest of
		// the chain is the same.
		imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_8888).build();
		LayoutHelper.init(this);
		setContentView(LayoutHelper.getLayoutId(this, "tvuoosdk_underline"));
		
		backgroundView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_dibaikuang"));
		LayoutHelper.setLayout(backgroundView, 1830, 990, 45, 45, 0);
		LayoutHelper.loadBackground(backgroundView, "assets://tvuoosdk/res/di_baikuang.9.png", imageOptions, true);

		bottomBarView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_di_dilan"));
		LayoutHelper.setLayout(bottomBarView, 1830, 75, 45, 960, 0);
		LayoutHelper.loadBackground(bottomBarView, "assets://tvuoosdk/res/di_dilan.9.png", imageOptions, true);

		sideBarView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_di_celan"));
		LayoutHelper.setLayout(sideBarView, 400, 1025, 101, 29, 0);
		LayoutHelper.loadBackground(sideBarView, "assets://tvuoosdk/res/di_celan.9.png", imageOptions, true);

		iconBackgroundView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_qidong_icondi"));
		// Uses the same layout and background asset as sideBarView, so both views cover the same 400
		// by 1025 area at 101,29.
		LayoutHelper.setLayout(iconBackgroundView, 400, 1025, 101, 29, 0);
		LayoutHelper.loadBackground(iconBackgroundView, "assets://tvuoosdk/res/di_celan.9.png", imageOptions, true);

		gameIconView = (ImageView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_gameicon"));
		LayoutHelper.setLayout(gameIconView, 340, 340, 128, 94, 0);
		LayoutHelper.loadBackground(gameIconView, "assets://tvuoosdk/res/qidong_icondi.9.png", imageOptions, true);
		// The installed app's own icon is set first; the GameInfo URL is then passed to loadImage
		// for the same view.
		Drawable icon=this.getApplicationInfo().loadIcon(this.getPackageManager());
		LayoutHelper.setImage(gameIconView,icon);
		
		String iconUrl= GameInfo.getInstance(UnderLineActivity.this).iconUrl;
		LayoutHelper.loadImage(gameIconView, iconUrl, imageOptions);

		gameNameText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_gamename"));
		// loadLabel returns the manifest label, or the package name when no label is set.
		String appName=this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();
		gameNameText.setText(appName);
		LayoutHelper.setLayout(gameNameText, 400, 55, 101, 472, 0);
		LayoutHelper.setTextSize(gameNameText, 40);

		developerIconView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_icon"));
		LayoutHelper.setLayout(developerIconView, 30, 29, 136, 654, 0);
		LayoutHelper.loadBackground(developerIconView, "assets://tvuoosdk/res/game_kaifashang.png", imageOptions, false);

		developerTitleText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_txt1"));
		LayoutHelper.setLayout(developerTitleText, LinearLayout.LayoutParams.WRAP_CONTENT, 35, 175, 651, 0);
		LayoutHelper.setTextSize(developerTitleText, 28);
		
		developerLineView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_line"));
		LayoutHelper.setLayout(developerLineView, 330, 3, 136, 690, 0);
		LayoutHelper.loadBackground(developerLineView, "assets://tvuoosdk/res/line.png", imageOptions, false);

		developerText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_txt2"));
		// When "cp" has no config value, the text from the layout file is left as it is.
		if(ConfigUtils.getValue("cp")!=null){
			developerText.setText(ConfigUtils.getValue("cp"));
		}
		LayoutHelper.setLayout(developerText, LinearLayout.LayoutParams.WRAP_CONTENT, 35, 175, 695, 0);
		LayoutHelper.setTextSize(developerText, 26);

		publishIconView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_icon"));
		LayoutHelper.setLayout(publishIconView, 30, 29, 136, 773, 0);
		LayoutHelper.loadBackground(publishIconView, "assets://tvuoosdk/res/game_faxingshang.png", imageOptions, false);

		publishTitleText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_txt1"));
		LayoutHelper.setLayout(publishTitleText, LinearLayout.LayoutParams.WRAP_CONTENT, 35, 175, 770, 0);
		LayoutHelper.setTextSize(publishTitleText, 28);
		
		publishLineView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_line"));
		LayoutHelper.setLayout(publishLineView, 330, 3, 136, 809, 0);
		LayoutHelper.loadBackground(publishLineView, "assets://tvuoosdk/res/line1.png", imageOptions, false);

		publishText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_txt2"));
		// As with "cp", a missing "publish" value keeps the layout's text.
		if(ConfigUtils.getValue("publish")!=null){
			publishText.setText(ConfigUtils.getValue("publish"));
		}
		LayoutHelper.setLayout(publishText, LinearLayout.LayoutParams.WRAP_CONTENT, 35, 175, 814, 0);
		LayoutHelper.setTextSize(publishText, 26);

		versionIconView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_icon"));
		LayoutHelper.setLayout(versionIconView, 30, 29, 136, 885, 0);
		LayoutHelper.loadBackground(versionIconView, "assets://tvuoosdk/res/game_banbenhao.png", imageOptions, false);

		versionTitleText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_txt1"));
		LayoutHelper.setLayout(versionTitleText, LinearLayout.LayoutParams.WRAP_CONTENT, 35, 175, 882, 0);
		LayoutHelper.setTextSize(versionTitleText, 28);
		
		versionLineView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_line"));
		LayoutHelper.setLayout(versionLineView, 330, 3, 136, 921, 0);
		LayoutHelper.loadBackground(versionLineView, "assets://tvuoosdk/res/line2.png", imageOptions, false);

		versionText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_txt2"));
		LayoutHelper.setLayout(versionText, LinearLayout.LayoutParams.WRAP_CONTENT, 35, 175, 926, 0);
		LayoutHelper.setTextSize(versionText, 26);
		try {
			// Flag 0 asks for no extra package data; versionName is all that is read.
			String version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			versionText.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Only reached when this package cannot be found, in which case a fixed version string
			// is shown.
			versionText.setText("v1.0");
		}

		logoText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_logo"));
		LayoutHelper.loadBackground(logoText, "assets://tvuoosdk/res/tingyoulogo.png", imageOptions, false);
		LayoutHelper.setLayout(logoText, 202, 45, 1633, 71, 0);

		statementText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_statement_txt1"));
		LayoutHelper.setLayout(statementText, 1371, 75, 504, 960, 0);
		LayoutHelper.setTextSize(statementText, 18);
		// Neither button is placed or given a listener here; onKeyDown only moves focus between
		// them.
		firstButton = (Button) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_btn1"));
		secondButton = (Button) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_btn2"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removed so the stack keeps no reference to a destroyed instance.
		ActivityStack.remove(this);
	}

	boolean dialogShown = false;

	/**
	 * Starts true, so the first left or right press focuses secondButton and the next one focuses
	 * firstButton again; both directions toggle the same way.
	 */
	private boolean focusOnFirst = true;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (focusOnFirst) {
				secondButton.requestFocus();
			} else {
				firstButton.requestFocus();
			}
			// Flipped after each request, so the flag follows only focus changes made by this
			// method.
			focusOnFirst = !focusOnFirst;
			break;
		}
		// The key still reaches the default handling, whose result is returned.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// hasFocus turns true each time the window regains focus, including after a dialog closes,
		// so while mode stays 1 a new dialog is shown on each return.
		if(hasFocus&&StateManager.getInstance().getMode()==1){
			// The second argument is true only when the pay type is 2.
			ConfirmDialog dialog = new ConfirmDialog(UnderLineActivity.this,StateManager.getInstance().getPayType()==2);
			// Not cancelable, so the back key and outside taps do not dismiss it.
			dialog.setCancelable(false);
			dialog.show();
		}
	}
}
