/*
 * Shows a full-screen connection screen and hands off to another activity once a connection
 * exists. onCreate resolves the layout and each view by name through LayoutHelper, places and
 * sizes every view with fixed numbers, and loads asset images plus a remote image from the URL in
 * QrCodeInfo. On each onResume it asks PelranorConnectManager whether a connection already exists:
 * if so it calls onConnected at once, otherwise it registers a VHandleConnectCallback built with
 * this activity, and onPause removes that callback again. onConnected reports a stats event,
 * clears ActivityStack, notifies SdkCore and, the first time only, may finish this screen and
 * start the activity class named in config. dispatchKeyEvent rewrites gamepad buttons into enter
 * and back keys.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranor.tvconnector.sdk.SdkCore;
import com.pelranor.tvconnector.sdk.PelranorConnectManager;
import com.pelranor.tvconnector.sdk.core.data.QrCodeInfo;
import com.pelranor.tvconnector.sdk.core.data.StatsReporter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;
import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

public class PelranorVHandle extends Activity {

	/**
	 * Shared by every image load on this screen: each target view is reset before loading, results
	 * are cached in memory and on disc, and bitmaps are decoded as ARGB_8888.
	 */
	private DisplayImageOptions imageOptions;
	
	private View backgroundView;
	private View line1View;
	private View img1View;
	private View img2View;
	private View img3View;
	
	private View qrCodeView;
	private View line4View;
	
	private TextView title1Text;
	private TextView title2Text;
	private TextView title7Text;
	private TextView title8Text;
	private TextView title10Text;
	private TextView title11Text;
	private TextView title12Text;
	private TextView title13Text;
	private TextView title14Text;	
	
	
	private View sideBarView;
	private Button actionButton;
	
	private Handler handler;
	/**
	 * Lets onConnected attempt the launch at most once per instance, even when both onResume and
	 * the connect callback reach it.
	 */
	private boolean started = false;
	
	// map gamepad buttons to enter/back
	@Override  
    public boolean dispatchKeyEvent(KeyEvent event) {       
       // Button X becomes an ENTER key with the same action, down or up, sent straight to the
       // focused view, so a gamepad press clicks the focused button; with no focused view the
       // original event falls through to the default dispatch below.
       if(event.getKeyCode()==KeyEvent.KEYCODE_BUTTON_X){
    	   View focusedView=getWindow().getCurrentFocus();
    	   if(null!=focusedView){
    		   focusedView.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
    		   return true;
    	   }
       }else if(event.getKeyCode()==KeyEvent.KEYCODE_BUTTON_A||event.getKeyCode()==KeyEvent.KEYCODE_BUTTON_SELECT){
    	   // A and SELECT are swapped for BACK before the default dispatch, so they get the
    	   // activity's normal back handling.
    	   return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
       }
       return super.dispatchKeyEvent(event);
    }   

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

		imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_8888).build();
		// Initialised with this activity before any layout or view id below is resolved by name.
		LayoutHelper.init(this);
		setContentView(LayoutHelper.getLayoutId(this, "tvuoosdk_vhandle"));
		
		backgroundView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_dibaikuang"));
		LayoutHelper.setLayout(backgroundView, 1830, 990, 45, 45, 0);
		LayoutHelper.loadBackground(backgroundView, "assets://tvuoosdk/res/di_baikuang.9.png", imageOptions, true);
		
		sideBarView =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_di_celan"));
		LayoutHelper.setLayout(sideBarView, 400, 1025, 101, 29, 0);
		LayoutHelper.loadBackground(sideBarView, "assets://tvuoosdk/res/di_celan.9.png", imageOptions, true);
		
		title1Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt1"));
		LayoutHelper.setLayout(title1Text, 400, 45, 101, 91, 0);
		LayoutHelper.setTextSize(title1Text, 35);
		
		
		line1View =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_line1"));
		LayoutHelper.setLayout(line1View, 330, 3, 136, 145, 0);
		LayoutHelper.loadBackground(line1View, "assets://tvuoosdk/res/line.png", imageOptions, false);
		
		
		title2Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt2"));
		LayoutHelper.setLayout(title2Text, 360, LinearLayout.LayoutParams.WRAP_CONTENT, 121, 164, 0);
		LayoutHelper.setTextSize(title2Text, 25);

		qrCodeView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_erweima"));
		LayoutHelper.setLayout(qrCodeView, 370, 370, 115, 307, 0);
		LayoutHelper.loadBackground(qrCodeView, "assets://tvuoosdk/res/erweima.png", imageOptions, false);
		
		// The URL is read once here, so a later change in QrCodeInfo is not shown until the
		// activity is created again.
		String url= QrCodeInfo.getInstance().url;
		LayoutHelper.loadImage(qrCodeView, url, imageOptions);
		

		title7Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt7"));
		LayoutHelper.setLayout(title7Text, 400, 45, 101, 765, 0);
		LayoutHelper.setTextSize(title7Text, 35);
		
		
		title8Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt8"));
		LayoutHelper.setLayout(title8Text, 360, 70, 121, 835, 0);
		LayoutHelper.loadBackground(title8Text, "assets://tvuoosdk/res/wangzhidi.9.png", imageOptions,true);
		LayoutHelper.setTextSize(title8Text, 28);
		// setFlags replaces the paint's whole flag set rather than adding to it, so this text is
		// drawn with only the underline flag.
		title8Text.getPaint().setFlags (Paint. UNDERLINE_TEXT_FLAG); 
		
		
		title10Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt10"));
		LayoutHelper.setLayout(title10Text,LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT, 600, 128, 0);
		LayoutHelper.setTextSize(title10Text, 60);
		
		
		line4View =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_line4"));
		LayoutHelper.setLayout(line4View, 1000, 2, 600, 209, 0);
		LayoutHelper.loadBackground(line4View, "assets://tvuoosdk/res/line_blue.9.png", imageOptions, true);

		title11Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt11"));
		LayoutHelper.setLayout(title11Text,LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT, 610, 212, 0);
		LayoutHelper.setTextSize(title11Text, 34);
		
		
		title12Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt12"));
		LayoutHelper.setLayout(title12Text,244,47, 673, 303, 0);	
		LayoutHelper.setTextSize(title12Text, 35);
		LayoutHelper.loadBackground(title12Text, "assets://tvuoosdk/res/landi.9.png", imageOptions,true);
		
		img1View =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_img1"));
		LayoutHelper.setLayout(img1View, 303, 303, 609, 393, 0);
		LayoutHelper.loadBackground(img1View, "assets://tvuoosdk/res/weianzhuang.png", imageOptions, false);
		
		
		title13Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt13"));
		LayoutHelper.setLayout(title13Text,244,47, 1333, 303, 0);	
		LayoutHelper.setTextSize(title13Text, 35);
		LayoutHelper.loadBackground(title13Text, "assets://tvuoosdk/res/landi.9.png", imageOptions,true);
		
		title14Text = (TextView) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt14"));
		LayoutHelper.setLayout(title14Text,LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT, 1290, 355, 0);
		LayoutHelper.setTextSize(title14Text, 30);
		
		img2View =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_img2"));
		LayoutHelper.setLayout(img2View, 392, 346, 1254, 441, 0);
		LayoutHelper.loadBackground(img2View, "assets://tvuoosdk/res/yianzhuang.png", imageOptions, false);
		
		img3View =  findViewById(LayoutHelper.getViewId(this, "tvuoosdk_img3"));
		LayoutHelper.setLayout(img3View, 256, 77, 667, 714, 0);
		LayoutHelper.loadBackground(img3View, "assets://tvuoosdk/res/sao.png", imageOptions, false);
		
		actionButton = (Button) findViewById(LayoutHelper.getViewId(this, "tvuoosdk_btn1"));
		LayoutHelper.setLayout(actionButton, 1153, 125, 611, 852, 0);
		LayoutHelper.setTextSize(actionButton, 40);
		// The same colour is passed for all four arguments, so the button text keeps one colour
		// whatever state the helper maps each one to.
		LayoutHelper.setTextColors(actionButton, Color.parseColor("#ff18b4ed"),Color.parseColor("#ff18b4ed"),Color.parseColor("#ff18b4ed"),Color.parseColor("#ff18b4ed"));
		LayoutHelper.loadButtonBackgrounds(actionButton, "assets://tvuoosdk/res/chang.png", "assets://tvuoosdk/res/chang.png", "assets://tvuoosdk/res/chang.png","assets://tvuoosdk/res/chang.png", imageOptions);
		
		actionButton.setOnClickListener(new VHandleClickListener(this));

		// Created in onCreate on the main thread, so it is bound to the main looper.
		handler=new Handler();

	}
	
	/**
	 * Package-private and final so classes in this package can call it. The stats report, the
	 * stack clear and the SdkCore notification run on every call; only the launch is guarded by
	 * started.
	 */
	final void onConnected() {
		StatsReporter.getInstance().report("3", "0", "0");
		ActivityStack.clear();
		SdkCore.getInstance().notifyConnected();
		if(!started){
			started=true;
			// The value is a fully qualified class name; when the key has no value nothing is
			// launched and this screen stays open.
			String fclz=ConfigUtils.getValue("fclz");
			if(null!=fclz){
				try {
					// finish only marks the activity to end, so the lines below still run and
					// start the next activity from this context.
					PelranorVHandle.this.finish();
					Intent intent = new Intent(this, Class.forName(fclz));
					// MAIN action with the LAUNCHER category makes the intent match a home-screen
					// launch of that class.
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
				    intent.setAction(Intent.ACTION_MAIN);
					startActivity(intent);

				} catch (ClassNotFoundException e) {
					// An unknown class name only prints the trace; finish has already been called,
					// so this screen closes with nothing started in its place.
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// While paused no callback is registered; onResume re-checks hasCnt, so a connection made
		// in the meantime is still handled on return.
		PelranorConnectManager.removeCallback();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With a connection already present, onConnected runs directly and no callback is
		// registered.
		if(PelranorConnectManager.hasCnt()){
			PelranorVHandle.this.onConnected();
		}else{
			PelranorConnectManager.setConnectCallback(new VHandleConnectCallback(this));
		}
	}
}
