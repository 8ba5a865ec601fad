/*
 * Shows a full-screen controller guide. onCreate reads the game config from ConfigManager once and
 * positions every view through LayoutHelper with fixed size and position numbers. It makes a
 * callout image and its label visible only for the controls the config gives a label for. Labels
 * come from getHintText, which matches a key code against the config's key actions and extra key
 * actions, and from the first button action; controlType picks between a button-mode callout and
 * four D-pad callouts. The first key release closes the screen and, when the config value "fclz"
 * names a class, starts that class as a launcher activity.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelranor.tvconnector.sdk.ConfigManager;
import com.pelranor.tvconnector.sdk.InputMonitor;
import com.pelranor.tvconnector.sdk.bean.ButtonActionInfo;
import com.pelranor.tvconnector.sdk.bean.ExtraKeyAction;
import com.pelranor.tvconnector.sdk.bean.GameInfo;
import com.pelranor.tvconnector.sdk.bean.KeyAction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;
import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

import java.util.List;

public class HintActivity extends Activity {

	private View bottomBarView;
	private View backgroundView;
	private TextView txt1Text;
	private View line1View;
	private View tipHandView;
	private View backImage;
	private TextView txt2Text;
	private View homeImage;
	private TextView txt3Text;
	private View startImage;
	private TextView logoView;
	/**
	 * Shared by every loadBackground call in onCreate: images are cached in memory and on disc and
	 * decoded as ARGB_8888.
	 */
	private DisplayImageOptions imageOptions;

	private TextView hintTxt1Text;
	private TextView hintTxt2Text;
	private TextView hintTxt3Text;
	/**
	 * From here on, each image and text field is found only inside the branch that shows it, so it
	 * stays null when that control has no label. The exceptions are hint4Image and hintTxt7Text,
	 * which onCreate always sets.
	 */
	private TextView hintTxt4Text;
	private View hint1Image;
	private View hint2Image;

	private TextView hintTxt5Text;
	private View hint3Image;
	private TextView hintTxt6Text;
	private View hint4Image;
	private TextView hintTxt7Text;
	private View hint5Image;
	private TextView hintTxt8Text;
	private View hint6Image;
	private TextView hintTxt9Text;
	private View hint7Image;
	private TextView hintTxt10Text;
	private View hint8Image;
	private TextView hintTxt11Text;
	private View hint9Image;
	private TextView hintTxt12Text;
	private View hint10Image;
	private TextView hintTxt13Text;
	private View hint11Image;
	private TextView hintTxt14Text;
	private View hint12Image;
	private TextView hintTxt15Text;

	/**
	 * Returns the label of the first KeyAction with a matching keyCode, else of the first matching
	 * ExtraKeyAction, else null. Key actions are searched first, so when both lists hold the same
	 * key code the KeyAction label wins. A null return is what makes onCreate leave that control's
	 * callout hidden.
	 */
	private String getHintText(int keyCode) {
		if (gameConfig != null) {
			for (KeyAction hint : gameConfig.keyActions) {
				if (hint.keyCode == keyCode)
					return hint.label;
			}

			for (ExtraKeyAction hint : gameConfig.extraKeyActions) {
				if (hint.keyCode == keyCode)
					return hint.label;
			}
		}
		return null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key releases act. Key-down events do nothing here but are still consumed by the
		// return below.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			// Every release is reported to the InputMonitor, including those after the launch has
			// been tried.
			InputMonitor.getInstance().notifyInput();
			// The launch runs at most once. The flag is set before the config lookup, so a missing
			// "fclz" value is not retried on later releases, and the activity then stays open
			// swallowing keys.
			if (!launched) {
				launched = true;
				String fclz = ConfigUtils.getValue("fclz");
				Class clz = null;
				if (fclz != null) {
					try {
						// finish() runs before the class lookup, so the activity closes even when
						// Class.forName throws and nothing is started.
						finish();
						clz = Class.forName(fclz);
						// Explicit intent for the named class, marked with the MAIN action and the
						// LAUNCHER category.
						Intent intent = new Intent(this, clz);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setAction(Intent.ACTION_MAIN);
						startActivity(intent);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Returning true without calling super marks every key event as handled, so no key reaches
		// the views or the default Back handling.
		return true;
	}

	/**
	 * Read once in onCreate. It is never null: with no config loaded it is a GameInfo with empty
	 * fields, which leaves the config's hints hidden.
	 */
	private GameInfo gameConfig;

	/**
	 * Set by the first key release in dispatchKeyEvent and never cleared, so the launch is
	 * attempted once per activity instance.
	 */
	private boolean launched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, which comes further down;
		// the platform rejects it afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();

		// Loaded before any hint is laid out; every callout label below comes from this object.
		gameConfig = ConfigManager.getInstance().getGameInfo();

		LayoutHelper.init(this);
		// The layout and every view are looked up by resource name through LayoutHelper rather
		// than by generated R ids.
		setContentView(LayoutHelper.getLayoutId(this,"tvuoosdk_hint"));

		// The frame is 1830 by 990 at offset 45,45, so it spans 45 + 1830 + 45 = 1920 across and
		// 45 + 990 + 45 = 1080 down in the units LayoutHelper takes.
		backgroundView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_dibaikuang"));
		LayoutHelper.setLayout(backgroundView, 1830, 990, 45, 45, 0);// 前两个参数是大小，后面是位置
		LayoutHelper.loadBackground(backgroundView, "assets://tvuoosdk/res/di_baikuang.9.png", imageOptions, true);

		// The bar starts at y 960 and is 75 tall, so it ends at 1035, the same bottom edge as the
		// frame (45 + 990). It also shares the frame's x and its full 1830 width.
		bottomBarView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_di_dilan"));
		LayoutHelper.setLayout(bottomBarView, 1830, 75,45, 960, 0);
		LayoutHelper.loadBackground(bottomBarView, "assets://tvuoosdk/res/di_dilan.9.png", imageOptions, true);

		txt1Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt1"));
		// Text fields wrap their content, so only their position is fixed.
		LayoutHelper.setLayout(txt1Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,115, 81, 0);
		// Text sizes go through LayoutHelper like the positions: this heading uses 50, the
		// bottom-bar labels 35 and every hint label 30.
		LayoutHelper.setTextSize(txt1Text, 50);

		line1View = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_line1"));
		LayoutHelper.setLayout(line1View, 421, 4,113, 148, 0);
		LayoutHelper.loadBackground(line1View, "assets://tvuoosdk/res/line_gray.9.png", imageOptions, true);

		tipHandView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_tishishoubin"));
		LayoutHelper.setLayout(tipHandView, 1189, 703,480, 180, 0);
		LayoutHelper.loadBackground(tipHandView, "assets://tvuoosdk/res/tishi_shoubing.png", imageOptions, false);

		backImage = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_backimg"));
		// The Back and Home icons sit at y 979 and their labels at y 970, inside the bottom bar's
		// 960 to 1035 span.
		LayoutHelper.setLayout(backImage, 93, 34,113, 979, 0);
		LayoutHelper.loadBackground(backImage, "assets://tvuoosdk/res/tishi_back.png", imageOptions, false);

		txt2Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt2"));
		LayoutHelper.setLayout(txt2Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,213, 970, 0);
		LayoutHelper.setTextSize(txt2Text, 35);

		homeImage = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_homeimg"));
		LayoutHelper.setLayout(homeImage, 103, 34,343, 979, 0);
		LayoutHelper.loadBackground(homeImage, "assets://tvuoosdk/res/tishi_start.png", imageOptions, false);

		txt3Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt3"));
		LayoutHelper.setLayout(txt3Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,453, 970, 0);
		LayoutHelper.setTextSize(txt3Text, 35);

		startImage = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_startimg"));
		LayoutHelper.setLayout(startImage, 333, 90,780, 771, 0);
		LayoutHelper.loadBackground(startImage, "assets://tvuoosdk/res/tishi_kaishi.png", imageOptions, false);

		// The logo is a TextView used only for its background image; its background is loaded
		// before setLayout, the reverse of the other views.
		logoView = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_logo"));
		LayoutHelper.loadBackground(logoView, "assets://tvuoosdk/res/tingyoulogo.png", imageOptions, false);
		LayoutHelper.setLayout(logoView, 202, 45,1633, 71, 0);

		// hintTxt1Text to hintTxt3Text only get a position and size here. No text or visibility is
		// set for them in this class.
		hintTxt1Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt1"));
		LayoutHelper.setLayout(hintTxt1Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1502, 678, 0);
		LayoutHelper.setTextSize(hintTxt1Text, 30);

		hintTxt2Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt2"));
		LayoutHelper.setLayout(hintTxt2Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,479, 337, 0);
		LayoutHelper.setTextSize(hintTxt2Text, 30);

		hintTxt3Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt3"));
		LayoutHelper.setLayout(hintTxt3Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,969, 185, 0);
		LayoutHelper.setTextSize(hintTxt3Text, 30);

		//1
		String textStr = getHintText(KeyEvent.KEYCODE_BUTTON_L1);
		// L1 callout: shown only when the config has a label for KEYCODE_BUTTON_L1, which goes
		// into hintTxt4Text beside the tishi_1 image.
		if (textStr != null) {
			hint1Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg1"));
			LayoutHelper.setLayout(hint1Image, 440, 95,317, 217, 0);
			LayoutHelper.loadBackground(hint1Image, "assets://tvuoosdk/res/tishi_1.png", imageOptions, false);
			hintTxt4Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt4"));
			hintTxt4Text.setText(textStr);
			LayoutHelper.setLayout(hintTxt4Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,317, 223, 0);
			LayoutHelper.setTextSize(hintTxt4Text, 30);
			hint1Image.setVisibility(View.VISIBLE);
			hintTxt4Text.setVisibility(View.VISIBLE);
		}

		//2
		textStr = null;
		// textStr was reset so the L1 label cannot carry over. This callout takes the label of the
		// first buttonActions entry, and an empty list leaves textStr null and the callout hidden.
		if (gameConfig != null) {
			List<ButtonActionInfo> actions = gameConfig.buttonActions;
			if (actions.size() > 0) {
				textStr = actions.get(0).label;
			}
		}
		if (textStr != null) {
			hint2Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg2"));
			LayoutHelper.setLayout(hint2Image, 611, 156,162, 348, 0);
			LayoutHelper.loadBackground(hint2Image, "assets://tvuoosdk/res/tishi_2.png", imageOptions, false);

			hintTxt5Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt5"));
			hintTxt5Text.setText(textStr);
			LayoutHelper.setLayout(hintTxt5Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,159, 510, 0);
			LayoutHelper.setTextSize(hintTxt5Text, 30);

			hint2Image.setVisibility(View.VISIBLE);
			hintTxt5Text.setVisibility(View.VISIBLE);
		}

		//3
		if (gameConfig.controlType == 0) {
			// With controlType 0, the button-mode callout appears only if isButtonMode() is true.
			// Its text reuses textStr from the step above, the first button action's label.
			if (gameConfig.isButtonMode() ) {
				hint3Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg3"));
				LayoutHelper.setLayout(hint3Image, 680, 201,217, 508, 0);
				LayoutHelper.loadBackground(hint3Image, "assets://tvuoosdk/res/tishi_3b.png", imageOptions, false);

				hintTxt6Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt6"));

				hintTxt6Text.setText(textStr);
				LayoutHelper.setLayout(hintTxt6Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,216, 717, 0);
				LayoutHelper.setTextSize(hintTxt6Text, 30);

				hint3Image.setVisibility(View.VISIBLE);
				hintTxt6Text.setVisibility(View.VISIBLE);
			}
		} else {
			//12
			textStr = getHintText(KeyEvent.KEYCODE_DPAD_UP);
			// Any controlType other than 0 replaces the button-mode callout with up to four D-pad
			// callouts for up, left, down and right. Each is shown only when its key code has a
			// label, so a config never shows both kinds.
			if (textStr != null) {
				hint9Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg9"));
				LayoutHelper.setLayout(hint9Image, 548, 58,274, 521, 0);
				LayoutHelper.loadBackground(hint9Image, "assets://tvuoosdk/res/tishi_12.png", imageOptions, false);
				hintTxt12Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt12"));

				hintTxt12Text.setText(textStr);
				LayoutHelper.setLayout(hintTxt12Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,274, 581, 0);
				LayoutHelper.setTextSize(hintTxt12Text, 30);

				hint9Image.setVisibility(View.VISIBLE);
				hintTxt12Text.setVisibility(View.VISIBLE);
			}
			//13
			textStr = getHintText(KeyEvent.KEYCODE_DPAD_LEFT);
			if (textStr != null) {
				hint10Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg10"));
				LayoutHelper.setLayout(hint10Image, 608, 62,158, 589, 0);
				LayoutHelper.loadBackground(hint10Image, "assets://tvuoosdk/res/tishi_9.png", imageOptions, false);
				hintTxt13Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt13"));

				hintTxt13Text.setText(textStr);
				LayoutHelper.setLayout(hintTxt13Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,156, 656, 0);
				LayoutHelper.setTextSize(hintTxt13Text, 30);

				hint10Image.setVisibility(View.VISIBLE);
				hintTxt13Text.setVisibility(View.VISIBLE);
			}
			//14
			textStr = getHintText(KeyEvent.KEYCODE_DPAD_DOWN);
			if (textStr != null) {
				hint11Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg11"));
				LayoutHelper.setLayout(hint11Image, 612, 74,218, 634, 0);
				LayoutHelper.loadBackground(hint11Image, "assets://tvuoosdk/res/tishi_10.png", imageOptions, false);
				hintTxt14Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt14"));

				hintTxt14Text.setText(textStr);
				LayoutHelper.setLayout(hintTxt14Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,216, 715, 0);
				LayoutHelper.setTextSize(hintTxt14Text, 30);

				hint11Image.setVisibility(View.VISIBLE);
				hintTxt14Text.setVisibility(View.VISIBLE);
			}
			//15
			textStr = getHintText(KeyEvent.KEYCODE_DPAD_RIGHT);
			if (textStr != null) {
				hint12Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg12"));
				LayoutHelper.setLayout(hint12Image, 577, 192,316, 582, 0);
				LayoutHelper.loadBackground(hint12Image, "assets://tvuoosdk/res/tishi_11.png", imageOptions, false);
				hintTxt15Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt15"));

				hintTxt15Text.setText(textStr);
				LayoutHelper.setLayout(hintTxt15Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,318, 778, 0);
				LayoutHelper.setTextSize(hintTxt15Text, 30);

				hint12Image.setVisibility(View.VISIBLE);
				hintTxt15Text.setVisibility(View.VISIBLE);
			}
		}

		//4
		hint4Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg4"));
		// This callout is shown for every config, with fixed text rather than a label from
		// getHintText.
		LayoutHelper.setLayout(hint4Image, 581, 96,1136, 216, 0);
		LayoutHelper.loadBackground(hint4Image, "assets://tvuoosdk/res/tishi_4.png", imageOptions, false);

		hintTxt7Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt7"));
		hintTxt7Text.setText("鼠标确认选中");
		LayoutHelper.setLayout(hintTxt7Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1640, 221, 0);
		LayoutHelper.setTextSize(hintTxt7Text, 30);

		hint4Image.setVisibility(View.VISIBLE);
		hintTxt7Text.setVisibility(View.VISIBLE);

		//5
		textStr = getHintText(KeyEvent.KEYCODE_BUTTON_X);
		// The X, Y, B and A callouts are independent: a key without a label leaves only its own
		// image and text hidden.
		if (textStr != null) {
			hint5Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg5"));
			LayoutHelper.setLayout(hint5Image, 79, 294,1091, 155, 0);
			LayoutHelper.loadBackground(hint5Image, "assets://tvuoosdk/res/tishi_5.png", imageOptions, false);
			hintTxt8Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt8"));

			hintTxt8Text.setText(textStr);
			LayoutHelper.setLayout(hintTxt8Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1140, 151, 0);
			LayoutHelper.setTextSize(hintTxt8Text, 30);

			hint5Image.setVisibility(View.VISIBLE);
			hintTxt8Text.setVisibility(View.VISIBLE);
		}

		//6
		textStr = getHintText(KeyEvent.KEYCODE_BUTTON_Y);
		if (textStr != null) {
			hint6Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg6"));
			LayoutHelper.setLayout(hint6Image, 314, 92,1147, 302, 0);
			LayoutHelper.loadBackground(hint6Image, "assets://tvuoosdk/res/tishi_6.png", imageOptions, false);
			hintTxt9Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt9"));

			hintTxt9Text.setText(textStr);
			LayoutHelper.setLayout(hintTxt9Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1372, 312, 0);
			LayoutHelper.setTextSize(hintTxt9Text, 30);

			hint6Image.setVisibility(View.VISIBLE);
			hintTxt9Text.setVisibility(View.VISIBLE);
		}
		//7
		textStr = getHintText(KeyEvent.KEYCODE_BUTTON_B);
		if (textStr != null) {
			hint7Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg7"));
			LayoutHelper.setLayout(hint7Image, 409, 124,1203, 370, 0);
			LayoutHelper.loadBackground(hint7Image, "assets://tvuoosdk/res/tishi_7.png", imageOptions, false);
			hintTxt10Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt10"));

			hintTxt10Text.setText(textStr);
			LayoutHelper.setLayout(hintTxt10Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1526, 501, 0);
			LayoutHelper.setTextSize(hintTxt10Text, 30);

			hint7Image.setVisibility(View.VISIBLE);
			hintTxt10Text.setVisibility(View.VISIBLE);
		}
		//8
		textStr = getHintText(KeyEvent.KEYCODE_BUTTON_A);
		// Each of these steps overwrites textStr before testing it, so they can be reordered. Only
		// the button-mode callout depends on running right after the buttonActions step.
		if (textStr != null) {
			hint8Image = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hintimg8"));
			LayoutHelper.setLayout(hint8Image, 392, 159,1145, 426, 0);
			LayoutHelper.loadBackground(hint8Image, "assets://tvuoosdk/res/tishi_8.png", imageOptions, false);
			hintTxt11Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hinttxt11"));

			hintTxt11Text.setText(textStr);
			LayoutHelper.setLayout(hintTxt11Text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1479, 595, 0);
			LayoutHelper.setTextSize(hintTxt11Text, 30);

			hint8Image.setVisibility(View.VISIBLE);
			hintTxt11Text.setVisibility(View.VISIBLE);
		}
	}
}
