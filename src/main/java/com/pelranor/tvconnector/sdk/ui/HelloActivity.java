/*
 * Shows a full-screen welcome screen with the app's icon, name, developer, publisher and version,
 * plus two large buttons for choosing handle mode or virtual handle mode. onCreate builds
 * everything in one pass: it resolves view IDs by name through LayoutHelper, sizes each view, and
 * loads assets with the shared DisplayImageOptions. Key input goes through three stages.
 * dispatchKeyEvent first remaps or reacts to gamepad buttons, the default dispatch then runs, and
 * onKeyDown moves focus between the two buttons. When the window first gains focus and
 * StateManager reports a matching state, a non-cancelable ConfirmDialog is shown once. The
 * activity registers with ActivityStack on create and unregisters on destroy.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelranor.tvconnector.sdk.bean.GameInfo;
import com.pelranor.tvconnector.sdk.core.data.StateManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelranor.tvconnector.sdk.service.PelranorScanService;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;
import com.pelranor.tvconnector.sdk.utils.Logger;

/**
 * The view fields are assigned only in onCreate, so the key and focus handlers that use them rely
 * on onCreate having run first.
 */
public class HelloActivity extends Activity {

	static Logger logger = Logger.getLogger(HelloActivity.class);
	
	
	/**
	 * Built once in onCreate and passed to every background, button and image load. Every asset is
	 * therefore cached in memory and on disc and decoded as ARGB_8888, and a view is not cleared
	 * before its load starts.
	 */
	private DisplayImageOptions imageOptions;
	
	/**
	 * 背景View
	 */
	private View backgroundView;
	/**
	 * 底部条形图标
	 */
	private View bottomBarView;
	/**
	 * 侧边条形图标
	 */
	private View sideBarView;
	/**
	 * 侧边条形图标的背景
	 */
	private View iconBackgroundView;
	/**
	 * 游戏图标
	 */
	private ImageView gameIconView;
	/**
	 * 游戏名称标签View
	 */
	private TextView gameNameView;
	/**
	 * 开发商图标
	 */
	private View developerIconView;
	/**
	 * 开发商标签分割线
	 */
	private View developerLineView;
	/**
	 * 开发商标签文本
	 */
	private TextView developerLabelText;
	
	/**
	 * Shows the developer from GameInfo, or the fixed fallback text when that field is null.
	 */
	private TextView developerValueText;
	/**
	 * 发型商图标
	 */
	private View publisherIconView;
	/**
	 * 发行商标签分割线
	 */
	private View publisherLineView;
	/**
	 * 发行商标签文本
	 */
	private TextView publisherLabelText;
	/**
	 * 发型商值标签
	 */
	private TextView publisherValueText;
	/**
	 * 版本号图标
	 */
	private View versionIconView;
	/**
	 * 版本号标签分割线
	 */
	private View versionLineView;
	/**
	 * 版本号文本标签
	 */
	private TextView versionLabelText;
	
	/**
	 * 版本号值标签
	 */
	private TextView versionValueText;
	/**
	 * LOGO标签
	 */
	private TextView logoView;
	
	/**
	 * hello领域
	 */
	private View helloView;
	/**
	 * hello文本领域
	 */
	private TextView helloText;
	/**
	 * 免责声明
	 */
	private TextView statementText;
	/**
	 * 手柄模式按钮
	 */
	private Button handleModeButton;
	/**
	 * 虚拟手柄模式按钮
	 */
	private Button virtualModeButton;
	/**
	 * Set only when the confirm dialog is actually shown, so later window focus gains never open
	 * it again. While the state check fails it stays false, and every new focus gain checks again.
	 */
	boolean focusHandled = false;

	/**
	 * 虚拟手柄模式文本标签
	 */
	TextView virtualModeLabel;
	/**
	 * 手柄模式文本标签
	 */
	TextView handleModeLabel;
	
	/**
	 * 下次按左右键时是否切换到虚拟手柄按钮
	 */
	private boolean virtualSelected = true;
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Returns true without calling super, which consumes every generic motion event (joystick
		// axes, hover and similar) so that none reach this screen's views.
		return true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//按键检查
		if(event.getKeyCode()==KeyEvent.KEYCODE_BUTTON_X)
		{
			View currentFocus = getWindow().getCurrentFocus();
			if(currentFocus!=null)
			{
				// The gamepad X button is replayed as an Enter key with the same action and sent
				// straight to the focused view. Because both the down and up halves are forwarded,
				// a focused button sees a full Enter press, as with a keyboard.
				currentFocus.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
				// Returning true drops the original X event. When nothing has focus, the X event
				// instead falls through to the normal dispatch below.
				return true;
			}
		}
		else if(event.getKeyCode()==KeyEvent.KEYCODE_BUTTON_A && event.getAction()==KeyEvent.ACTION_DOWN)
		{
			//A按键
			PelranorScanService.postStartTask();
		}
		// The A button starts the scan task and is still dispatched normally afterwards, so views
		// and onKeyDown also see it. Only its down half posts the task, so one press posts once.
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("HelloActivity onCreate");
		// requestWindowFeature has to run before setContentView below, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/**全屏显示*/
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);
		// Kept in ActivityStack from creation until onDestroy removes it.
		ActivityStack.add(this);
		imageOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.cacheInMemory().cacheOnDisc()
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
		
		//加载布局文件
		LayoutHelper.init(this);
  	    int layoutId = LayoutHelper.getLayoutId(this, "tvuoosdk_hello");
		
		this.setContentView(layoutId);
		this.backgroundView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_dibaikuang"));
		LayoutHelper.setLayout(backgroundView, 1830, 990, 45, 45, 0);
		LayoutHelper.loadBackground(backgroundView, "assets://tvuoosdk/res/di_baikuang.9.png", imageOptions,true);
		//加载底部条形
		bottomBarView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_di_dilan"));
		LayoutHelper.setLayout(bottomBarView, 1830, 75, 45, 960, 0);
		LayoutHelper.loadBackground(bottomBarView, "assets://tvuoosdk/res/di_dilan.9.png", imageOptions,true);
		//侧边条形
		sideBarView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_di_celan"));
		LayoutHelper.setLayout(sideBarView, 400, 1025, 101, 29, 0);
		LayoutHelper.loadBackground(sideBarView, "assets://tvuoosdk/res/di_celan.9.png", imageOptions,true);
		//icon背景
		iconBackgroundView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_qidong_icondi"));
		// The icon background reuses exactly the side bar's size arguments and image.
		LayoutHelper.setLayout(iconBackgroundView, 400, 1025, 101, 29, 0);
		LayoutHelper.loadBackground(iconBackgroundView, "assets://tvuoosdk/res/di_celan.9.png", imageOptions,true);
		//icon
		gameIconView = (ImageView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_gameicon"));
		LayoutHelper.setLayout(gameIconView, 340, 340, 128, 94, 0);
		LayoutHelper.loadBackground(gameIconView, "assets://tvuoosdk/res/qidong_icondi.9.png", imageOptions,true);
		//应用图标
		Drawable  drawable = this.getApplicationInfo().loadIcon(this.getPackageManager());
		LayoutHelper.setImage(gameIconView, drawable);
		LayoutHelper.loadImage(gameIconView, GameInfo.getInstance(this).iconUrl, imageOptions);
		//游戏名称
		gameNameView = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_gamename"));
		// The game name comes from the app's own label in PackageManager, not from GameInfo.
		String appName = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();
		gameNameView.setText(appName);
		LayoutHelper.setLayout(gameNameView, 400, 55, 101, 472, 0);
		LayoutHelper.setTextSize(gameNameView, 40);
		//开发商
		developerIconView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_icon"));
		LayoutHelper.setLayout(developerIconView, 30, 29, 136, 654, 0);
		LayoutHelper.loadBackground(developerIconView, "assets://tvuoosdk/res/game_kaifashang.png", imageOptions,false);
		developerLabelText = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_txt1"));
		LayoutHelper.setLayout(developerLabelText, LayoutParams.WRAP_CONTENT, 35, 175, 651, 0);
		LayoutHelper.setTextSize(developerLabelText, 28);
		developerLineView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_line"));
		LayoutHelper.setLayout(developerLineView, 330, 3, 136, 690, 0);
		LayoutHelper.loadBackground(developerLineView, "assets://tvuoosdk/res/line.png", imageOptions,false);
		developerValueText = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_cp_txt2"));
		// GameInfo.getInstance is called again for each read instead of being held in a local.
		if(GameInfo.getInstance(this).developer!=null)
			developerValueText.setText(GameInfo.getInstance(this).developer);
		else
			developerValueText.setText("互联网");
		LayoutHelper.setLayout(developerValueText, LayoutParams.WRAP_CONTENT, 35, 175, 695, 0);
		LayoutHelper.setTextSize(developerValueText, 26);
		
		//发型商
		publisherIconView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_icon"));
		LayoutHelper.setLayout(publisherIconView, 30, 29, 136, 773, 0);
		LayoutHelper.loadBackground(publisherIconView, "assets://tvuoosdk/res/game_faxingshang.png", imageOptions,false);
		publisherLabelText = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_txt1"));
		LayoutHelper.setLayout(publisherLabelText, LayoutParams.WRAP_CONTENT, 35, 175, 770, 0);
		LayoutHelper.setTextSize(publisherLabelText, 28);
		publisherLineView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_line"));
		LayoutHelper.setLayout(publisherLineView, 330, 3, 136, 809, 0);
		LayoutHelper.loadBackground(publisherLineView, "assets://tvuoosdk/res/line1.png", imageOptions,false);
		publisherValueText = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_publish_txt2"));
		
		// Same null fallback as the developer value.
		if(GameInfo.getInstance(this).publisher!=null)
			publisherValueText.setText(GameInfo.getInstance(this).publisher);
		else
			publisherValueText.setText("互联网");
		LayoutHelper.setLayout(publisherValueText, LayoutParams.WRAP_CONTENT, 35, 175, 814, 0);
		LayoutHelper.setTextSize(publisherValueText, 26);
		
		//版本号
		versionIconView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_icon"));
		LayoutHelper.setLayout(versionIconView, 30, 29, 136, 885, 0);
		LayoutHelper.loadBackground(versionIconView, "assets://tvuoosdk/res/game_banbenhao.png", imageOptions,false);
		versionLabelText = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_txt1"));
		LayoutHelper.setLayout(versionLabelText, LayoutParams.WRAP_CONTENT, 35, 175, 882, 0);
		LayoutHelper.setTextSize(versionLabelText, 28);
		versionLineView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_line"));
		LayoutHelper.setLayout(versionLineView, 330, 3, 136, 921, 0);
		LayoutHelper.loadBackground(versionLineView, "assets://tvuoosdk/res/line2.png", imageOptions,false);
		versionValueText = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_ver_txt2"));
		LayoutHelper.setLayout(versionValueText, LayoutParams.WRAP_CONTENT, 35, 175, 926, 0);
		LayoutHelper.setTextSize(versionValueText, 26);
		// "v1.0" is shown only when the lookup of this package throws NameNotFoundException.
		// Otherwise the installed versionName replaces it.
		String versionString = "v1.0";
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(getPackageName(),0);
			versionString = info.versionName;
			versionValueText.setText(versionString);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionValueText.setText(versionString);
		}
		/**logo*/
		logoView = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_logo"));
		LayoutHelper.loadBackground(logoView, "assets://tvuoosdk/res/tingyoulogo.png",imageOptions,false);
		LayoutHelper.setLayout(logoView, 202, 45, 1633, 71, 0);
		
		//hello领域
		helloView = this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hi"));
		LayoutHelper.setLayout(helloView, 120, 97, 610, 180, 0);
		LayoutHelper.loadBackground(helloView, "assets://tvuoosdk/res/qidong_hi.png", imageOptions,false);
		helloText = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_hitxt"));
		LayoutHelper.setLayout(helloText, LayoutParams.WRAP_CONTENT, 80, 750, 205, 0);
		LayoutHelper.setTextSize(helloText,55);
		//免责声明
		statementText = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_statement_txt1"));
		LayoutHelper.setLayout(statementText, 1371, 75, 504, 960, 0);
		LayoutHelper.setTextSize(statementText,18);
		//手柄模式
		handleModeButton = (Button)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_mode_txt1"));
		// Both mode buttons take the same 485 by 385 size and the same 399 argument, differing
		// only in 610 versus 1281. Their labels follow suit at 747 and 1422 with 700.
		LayoutHelper.setLayout(handleModeButton, 485, 385, 610, 399, 0);
		LayoutHelper.loadButtonBackgrounds(handleModeButton, 
				"assets://tvuoosdk/res/qidong_shoubing2.png", 
				"assets://tvuoosdk/res/qidong_shoubing1.png", 
				"assets://tvuoosdk/res/qidong_shoubing1.png", 
				"assets://tvuoosdk/res/qidong_shoubing2.png", imageOptions);
		// Focusable so that the left/right handling in onKeyDown and the X-to-Enter mapping can
		// reach these buttons.
		handleModeButton.setFocusable(true);
		//虚拟手柄模式
		virtualModeButton = (Button)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_mode_txt2"));
		LayoutHelper.setLayout(virtualModeButton, 485, 385, 1281, 399, 0);
		LayoutHelper.loadButtonBackgrounds(virtualModeButton, 
				"assets://tvuoosdk/res/qidong_xuni2.png", 
				"assets://tvuoosdk/res/qidong_xuni1.png", 
				"assets://tvuoosdk/res/qidong_xuni1.png", 
				"assets://tvuoosdk/res/qidong_xuni2.png", imageOptions);
		virtualModeButton.setFocusable(true);
		//模式文本标签
		this.virtualModeLabel = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_mode_txt2__"));
		LayoutHelper.setLayout(virtualModeLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1422, 700, 0);
		LayoutHelper.setTextSize(virtualModeLabel, 35);
		this.handleModeLabel = (TextView)this.findViewById(LayoutHelper.getViewId(this, "tvuoosdk_mode_txt1__"));
		LayoutHelper.setLayout(handleModeLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 747, 700, 0);
		LayoutHelper.setTextSize(handleModeLabel, 35);
		
		//设置监听器
		//手柄模式的FOCUS
		handleModeButton.setOnFocusChangeListener(new ModeFocusListener(this));
		handleModeButton.setOnClickListener(new ModeClickListener(this));
		//虚拟手柄的FOCUS
		virtualModeButton.setOnFocusChangeListener(new VirtualFocusListener(this));
		virtualModeButton.setOnClickListener(new VirtualClickListener(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from ActivityStack, pairing the add in onCreate.
		ActivityStack.remove(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Left and right are not told apart: each press simply alternates focus. virtualSelected
		// starts true, so the first press focuses the virtual button and sets the flag false, and
		// the second press focuses the handle button and sets it true again. The flag changes only
		// here, so focus moved by touch or other means does not update it.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			//按键左右的时候切换按钮焦点
			if(virtualSelected)
				virtualModeButton.requestFocus();
			else
				this.handleModeButton.requestFocus();
			virtualSelected = !virtualSelected;
			break;

		default:
			break;
		}
		// The event still reaches super.onKeyDown after the focus switch, so default key handling
		// is kept.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		logger.debug("HelloActivity onResume");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("HelloActivity onStart");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		//判断状态
		if (hasFocus && !focusHandled) {
			// The dialog appears only when getConnectionState() is 1 and getMode() is not 3, and
			// its second argument is true only for mode 2. For example, state 1 with mode 2 shows
			// it with true, while state 1 with mode 3 shows nothing and leaves focusHandled false.
			if (StateManager.getInstance().getConnectionState() == 1
					&& StateManager.getInstance().getMode() != 3) {
				focusHandled = true;
				ConfirmDialog dialog = new ConfirmDialog(this, StateManager.getInstance().getMode() == 2);
				// Not cancelable, so the back key and touches outside cannot dismiss it.
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}
}
