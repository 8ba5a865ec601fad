/*
 * Builds a fullscreen screen that shows the host app's icon, name, developer, publisher and
 * version, together with a logo, title, divider and a statement strip. The layout and every view
 * are looked up by resource name through LayoutHelper. Each view is then given a fixed size and
 * position by setLayout and an asset background or image. LayoutHelper.init is called ahead of
 * every other LayoutHelper call. Text comes from the app's own package data and from GameInfo,
 * with fallbacks where those are missing, and the fields only hold view references after onCreate.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelranor.tvconnector.sdk.bean.GameInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;

public class GamePauseActivity extends Activity {
	private boolean isActive = true;
	private DisplayImageOptions imageOptions;
	private View backgroundView, bottomBarView, sideBarView;
	private ImageView gameIcon;
	private TextView gameNameText, titleText, developerText, publishText, versionText, statementText, subtitleText, developerLabel, publishLabel, versionLabel, logoView;
	private View iconBackgroundView;
	private View developerIcon, developerLine, publishIcon, publishLine, versionIcon, versionLine, divider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; calling it afterwards throws an
		// AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// One options object serves every load below: it resets the view before each load, caches
		// in memory and on disk, and decodes to full-colour ARGB_8888 bitmaps.
		imageOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true).cacheInMemory().cacheOnDisc()
			.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		LayoutHelper.init(this);
		// The layout and the view ids below are resolved by name at runtime, so a renamed resource
		// gives an invalid id rather than a compile error.
		setContentView(LayoutHelper.getLayoutId(this, "tvuoosdk_pgame"));
		
		backgroundView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_dibaikuang"));
		LayoutHelper.setLayout(backgroundView, 1830, 990, 45, 45, 0);
		// true is passed for each .9.png asset and false for each plain .png one.
		LayoutHelper.loadBackground(backgroundView, "assets://tvuoosdk/res/di_baikuang.9.png", imageOptions, true);
		
		bottomBarView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_di_dilan"));
		// The numbers line up: 960 + 75 = 1035 = 45 + 990, so this bar ends where the background
		// frame ends.
		LayoutHelper.setLayout(bottomBarView, 1830, 75, 45, 960, 0);
		LayoutHelper.loadBackground(bottomBarView, "assets://tvuoosdk/res/di_dilan.9.png", imageOptions, true);
		
		sideBarView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_di_celan"));
		LayoutHelper.setLayout(sideBarView, 400, 1025, 101, 29, 0);
		LayoutHelper.loadBackground(sideBarView, "assets://tvuoosdk/res/di_celan.9.png", imageOptions, true);
		
		iconBackgroundView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_qidong_icondi"));
		// Same size, position and asset as the side bar, so the two views overlap exactly.
		LayoutHelper.setLayout(iconBackgroundView, 400, 1025, 101, 29, 0);
		LayoutHelper.loadBackground(iconBackgroundView, "assets://tvuoosdk/res/di_celan.9.png", imageOptions, true);
		
		gameIcon = (ImageView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_gameicon"));
		LayoutHelper.setLayout(gameIcon, 340, 340, 128, 94, 0);
		LayoutHelper.loadBackground(gameIcon, "assets://tvuoosdk/res/qidong_icondi.9.png", imageOptions, true);
		
		// The app's own launcher icon is set first; loadImage is then started for GameInfo's
		// iconUrl with the same options.
		Drawable icon = getApplicationInfo().loadIcon(getPackageManager());
		LayoutHelper.setImage(gameIcon, icon);
		LayoutHelper.loadImage(gameIcon, GameInfo.getInstance(this).iconUrl, imageOptions);
		
		gameNameText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_gamename"));
		// The name shown is the application label from the app's own package info.
		String label = getApplicationInfo().loadLabel(getPackageManager()).toString();
		gameNameText.setText(label);
		LayoutHelper.setLayout(gameNameText, 400, 55, 101, 472, 0);
		LayoutHelper.setTextSize(gameNameText, 40);
		
		developerIcon = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_icon"));
		// Each info row repeats one pattern relative to its icon: with the icon at 654, the label
		// sits 3 higher at 651, the line at 690 and the value text at 695; the publisher and
		// version rows follow at 773 and 885.
		LayoutHelper.setLayout(developerIcon, 30, 29, 136, 654, 0);
		LayoutHelper.loadBackground(developerIcon, "assets://tvuoosdk/res/game_kaifashang.png", imageOptions, false);
		
		developerLabel = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_txt1"));
		// The width follows the text.
		LayoutHelper.setLayout(developerLabel, LayoutParams.WRAP_CONTENT, 35, 175, 651, 0);
		LayoutHelper.setTextSize(developerLabel, 28);
		
		developerLine = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_line"));
		LayoutHelper.setLayout(developerLine, 330, 3, 136, 690, 0);
		LayoutHelper.loadBackground(developerLine, "assets://tvuoosdk/res/line.png", imageOptions, false);
		
		developerText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_txt2"));
		// Only null triggers the fixed fallback text; an empty developer string is shown as empty.
		if(GameInfo.getInstance(this).developer != null) {
			developerText.setText(GameInfo.getInstance(this).developer);
		}else {
			developerText.setText("互联网");
		}		
		LayoutHelper.setLayout(developerText, LayoutParams.WRAP_CONTENT, 35, 175, 695, 0);
		LayoutHelper.setTextSize(developerText, 26);
		
		publishIcon = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_icon"));
		LayoutHelper.setLayout(publishIcon, 30, 29, 136, 773, 0);
		LayoutHelper.loadBackground(publishIcon, "assets://tvuoosdk/res/game_faxingshang.png", imageOptions, false);
		
		publishLabel = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_txt1"));
		// Label texts are not set in code, so they come from the layout itself.
		LayoutHelper.setLayout(publishLabel, LayoutParams.WRAP_CONTENT, 35, 175, 770, 0);
		LayoutHelper.setTextSize(publishLabel, 28);
		
		publishLine = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_line"));
		LayoutHelper.setLayout(publishLine, 330, 3, 136, 809, 0);
		LayoutHelper.loadBackground(publishLine, "assets://tvuoosdk/res/line1.png", imageOptions, false);
		
		publishText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_txt2"));
		if(GameInfo.getInstance(this).publisher != null) {
			publishText.setText(GameInfo.getInstance(this).publisher);
		}else {
			publishText.setText("互联网");
		}		
		LayoutHelper.setLayout(publishText, LayoutParams.WRAP_CONTENT, 35, 175, 814, 0);
		LayoutHelper.setTextSize(publishText, 26);
		
		versionIcon = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_icon"));
		LayoutHelper.setLayout(versionIcon, 30, 29, 136, 885, 0);
		LayoutHelper.loadBackground(versionIcon, "assets://tvuoosdk/res/game_banbenhao.png", imageOptions, false);
		
		versionLabel = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_txt1"));
		LayoutHelper.setLayout(versionLabel, LayoutParams.WRAP_CONTENT, 35, 175, 882, 0);
		LayoutHelper.setTextSize(versionLabel, 28);
		
		versionLine = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_line"));
		LayoutHelper.setLayout(versionLine, 330, 3, 136, 921, 0);
		LayoutHelper.loadBackground(versionLine, "assets://tvuoosdk/res/line2.png", imageOptions, false);
		
		versionText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_txt2"));
		LayoutHelper.setLayout(versionText, LayoutParams.WRAP_CONTENT, 35, 175, 926, 0);
		LayoutHelper.setTextSize(versionText, 26);
		try {
			// Reads versionName for this app's own package; if the package lookup fails, the text
			// falls back to v1.0.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionText.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionText.setText("v1.0");
		}
		
		logoView = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_logo"));
		LayoutHelper.loadBackground(logoView, "assets://tvuoosdk/res/tingyoulogo.png", imageOptions, false);
		// 1633 + 202 = 1835, which keeps the logo inside the frame's right edge at 45 + 1830 =
		// 1875.
		LayoutHelper.setLayout(logoView, 202, 45, 1633, 71, 0);
		
		titleText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt1"));
		// The title, divider and subtitle all start at 588, giving the right-hand content a shared
		// left edge.
		LayoutHelper.setLayout(titleText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 588, 162, 0);
		LayoutHelper.setTextSize(titleText, 60);
		
		statementText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_statement_txt1"));
		// 504 + 1371 = 1875 and the 960/75 values match the bottom bar, so the statement fills
		// that bar from 504 to the frame's right edge.
		LayoutHelper.setLayout(statementText, 1371, 75, 504, 960, 0);
		LayoutHelper.setTextSize(statementText, 18);
		
		divider = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_line"));
		LayoutHelper.setLayout(divider, 1200, 4, 588, 250, 0);
		LayoutHelper.loadBackground(divider, "assets://tvuoosdk/res/line_gray.9.png", imageOptions, true);
		
		subtitleText = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt2"));
		LayoutHelper.setLayout(subtitleText, 1200, LayoutParams.WRAP_CONTENT, 588, 391, 0);
		// Width is fixed at 1200 to match the divider, while the height follows the text.
		LayoutHelper.setTextSize(subtitleText, 34);
	}

}
