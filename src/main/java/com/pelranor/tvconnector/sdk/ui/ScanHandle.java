/*
 * A full-screen Activity that walks the user through attaching a gamepad while a background scan
 * runs. onCreate builds and positions every view, shows state 0 and then starts the scan thread.
 * From then on showState(int) switches among four overlapping panels and records the value in
 * state. onKeyDown reads that state to decide which button gets focus. dispatchKeyEvent turns
 * gamepad buttons into Enter and Back. showHintAndFinish reports the current device to
 * StatsReporter, opens HintActivity and closes this screen.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelranor.tvconnector.sdk.SdkCore;
import com.pelranor.tvconnector.sdk.device.DeviceConnection;
import com.pelranor.tvconnector.sdk.device.DeviceInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelranor.tvconnector.sdk.core.data.StatsReporter;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;

/**
 * The four panels insertLayout, identifyLayout, notSupportLayout and networkErrorLayout share one
 * position and size. showState keeps exactly one of them visible for the values 0 to 3, and state
 * remembers which one it is.
 */
public class ScanHandle extends Activity

{
  /**
   * Each call starts a separate thread running a ScanTask built with this activity, so scanning
   * does not block the main thread. onCreate calls this only after the views, deviceConnection and
   * handler are assigned.
   */
  final void startScan()
  {
    // Nothing here keeps a reference to the thread, so the activity has no handle to stop or join
    // it.
    new Thread(new ScanTask(this)).start();
  }

  /**
   * Stores newState and then rebuilds the title, title line, hint text and the visible panel for
   * it. Values 0 to 3 each have a case; any other value only updates state and leaves the screen
   * as it was. It changes views, so Android requires it to run on the main thread; the handler
   * field, created on the main thread in onCreate, can post calls there. synchronized keeps the
   * state write and view updates of two callers from interleaving.
   */
  final synchronized void showState(int newState)
  {
    this.state = newState;

    // The case numbers are the same values onKeyDown tests, so a new state needs a branch in both
    // methods.
    switch (newState) {
    case 0:
      this.titleText.setText("请在USB接口插入您的游戏手柄");
      this.titleText.setTextColor(Color.parseColor("#ff18b4ed"));
      LayoutHelper.loadBackground(this.titleLine, "assets://tvuoosdk/res/line_blue.9.png", this.imageOptions, true);
      this.hintText.setText("插入手柄系统将自动识别并开始自动运行游戏");

      this.insertLayout.setVisibility(View.VISIBLE);
      this.identifyLayout.setVisibility(View.GONE);
      this.networkErrorLayout.setVisibility(View.GONE);
      this.notSupportLayout.setVisibility(View.GONE);

      LayoutHelper.loadBackground(this.insertImage, "assets://tvuoosdk/res/charuusb.png", this.imageOptions, false);
      // All four button images are the same chang.png here. This replaces the anniu set that
      // onCreate gave insertButton, so after the first showState(0) that set is no longer on the
      // button.
      LayoutHelper.loadButtonBackgrounds(this.insertButton, "assets://tvuoosdk/res/chang.png", "assets://tvuoosdk/res/chang.png", "assets://tvuoosdk/res/chang.png", "assets://tvuoosdk/res/chang.png", this.imageOptions);

      // Stops the spinner in case this screen is re-entered from state 1, where the animation
      // repeats without end.
      this.identifyBgView.clearAnimation();
      break;
    case 1:
      this.titleText.setText("正在识别您接入的手柄");
      this.titleText.setTextColor(Color.parseColor("#ff18b4ed"));
      LayoutHelper.loadBackground(this.titleLine, "assets://tvuoosdk/res/line_blue.9.png", this.imageOptions, true);
      this.hintText.setText("如识别超过1分钟,请点击重试");

      this.insertLayout.setVisibility(View.GONE);
      this.identifyLayout.setVisibility(View.VISIBLE);
      this.networkErrorLayout.setVisibility(View.GONE);
      this.notSupportLayout.setVisibility(View.GONE);

      // spinAnimation is only built in onCreate, so this guard covers a call made before that
      // point; in the onCreate order shown it is already set.
      if (this.spinAnimation != null) {
        this.identifyBgView.startAnimation(this.spinAnimation);
      }

      LayoutHelper.loadButtonBackgrounds(this.identifyRetryButton, "assets://tvuoosdk/res/chang.png", "assets://tvuoosdk/res/chang.png", "assets://tvuoosdk/res/chang.png", "assets://tvuoosdk/res/chang.png", this.imageOptions);
      break;
    case 2:

      this.titleText.setText("接入未经过适配支持手柄");
      // State 2 is the only one that switches the title to the orange colour and the orange title
      // line; cases 0, 1 and 3 set the blue pair.
      this.titleText.setTextColor(Color.parseColor("#ffe07b18"));

      LayoutHelper.loadBackground(this.titleLine, "assets://tvuoosdk/res/line_orange.9.png", this.imageOptions, true);

      this.hintText.setText("您可以继续游戏,但可能会使用异常");

      this.insertLayout.setVisibility(View.GONE);
      this.identifyLayout.setVisibility(View.GONE);
      this.networkErrorLayout.setVisibility(View.GONE);
      this.notSupportLayout.setVisibility(View.VISIBLE);

      this.identifyBgView.clearAnimation();

      // The line and image for this panel are reloaded each time the state is entered, not only
      // once in onCreate.
      LayoutHelper.loadBackground(this.notSupportLine, "assets://tvuoosdk/res/line_black.9.png", this.imageOptions, true);

      LayoutHelper.loadBackground(this.notSupportImage, "assets://tvuoosdk/res/buzhichi.png", this.imageOptions, false);

      LayoutHelper.loadButtonBackgrounds(this.notSupportRetryButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);

      LayoutHelper.loadButtonBackgrounds(this.notSupportBackButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);

      break;
    case 3:

      // State 3 keeps the blue title styling but shows only networkErrorLayout.
      this.titleText.setText("识别手柄失败,请重试");
      this.titleText.setTextColor(Color.parseColor("#ff18b4ed"));
      LayoutHelper.loadBackground(this.titleLine, "assets://tvuoosdk/res/line_blue.9.png", this.imageOptions, true);
      this.hintText.setText("请检查您的网络状态是否正常");

      this.insertLayout.setVisibility(View.GONE);
      this.identifyLayout.setVisibility(View.GONE);
      this.networkErrorLayout.setVisibility(View.VISIBLE);
      this.notSupportLayout.setVisibility(View.GONE);

      this.identifyBgView.clearAnimation();

      LayoutHelper.loadBackground(this.networkErrorImage, "assets://tvuoosdk/res/shibieshibai.png", this.imageOptions, false);

      LayoutHelper.loadButtonBackgrounds(this.networkErrorRetryButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);

      LayoutHelper.loadButtonBackgrounds(this.networkErrorBackButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);

      break;
    }
  }

  // Reports the current device, then switches to the hint screen and closes this one.
  static void showHintAndFinish(ScanHandle handle)
  {
    DeviceInfo device = handle.deviceConnection.getCurrentDevice();
    if (device == null) {
      StatsReporter.getInstance().report("6", "0", "0");
    } else {
      StatsReporter.getInstance().report("6", String.valueOf(device.vendorId), String.valueOf(device.productId));
    }
    // UiState.reset runs before the new activity starts, and finish comes last, so this screen
    // closes only after HintActivity has been requested.
    UiState.reset();
    handle.startActivity(new Intent(handle, HintActivity.class));
    handle.finish();
  }

  // Gamepad X acts as Enter on the focused view; A and Select act as Back.
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // The replacement KeyEvent keeps only the action (down or up) of the original, so a down and
    // its up each become an Enter of the same action.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X) {
      View focusedView = getWindow().getCurrentFocus();
      // With no focused view the X press is not consumed here and falls through to the normal
      // dispatch at the end of the method.
      if (focusedView != null) {
        focusedView.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
        return true;
      }
    } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) || (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT)) {
      // Sent through super rather than to a view, so the Back event takes the activity's normal
      // Back path.
      return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
    }

    // Every other key, and X with nothing focused, is dispatched unchanged.
    return super.dispatchKeyEvent(event);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The title feature must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Full-screen is set on the window flags here, next to the no-title request and before the
    // content view is inflated.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Every image load in this class shares this one options object. The memory and disk caches
    // let showState reload the same asset paths on each state change without decoding them again.
    // resetViewBeforeLoading clears a view before its new image arrives.
    this.imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).build();

    // Runs before every other LayoutHelper call in onCreate; the layout and view ids below are
    // looked up by name through LayoutHelper.
    LayoutHelper.init(this);

    // Each findViewById below depends on this layout being set first; before setContentView they
    // would find nothing.
    setContentView(LayoutHelper.getLayoutId(this, "tvuoosdk_scan_handle"));


    this.backgroundView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_dibaikuang"));
    // The numeric arguments to LayoutHelper.setLayout are passed as written and interpreted by
    // LayoutHelper.
    LayoutHelper.setLayout(this.backgroundView, 1830, 990, 45, 45, 0);
    LayoutHelper.loadBackground(this.backgroundView, "assets://tvuoosdk/res/di_baikuang.9.png", this.imageOptions, true);

    this.sideBarView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_di_celan"));
    LayoutHelper.setLayout(this.sideBarView, 400, 1025, 101, 29, 0);
    LayoutHelper.loadBackground(this.sideBarView, "assets://tvuoosdk/res/di_celan.9.png", this.imageOptions, true);

    this.step1Text = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt1")));
    LayoutHelper.setLayout(this.step1Text, 400, 45, 101, 91, 0);
    LayoutHelper.setTextSize(this.step1Text, 35);

    this.step1Line = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_line1"));
    LayoutHelper.setLayout(this.step1Line, 330, 3, 136, 145, 0);
    LayoutHelper.loadBackground(this.step1Line, "assets://tvuoosdk/res/line.png", this.imageOptions, false);

    this.step2Text = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt2")));
    // The even-numbered step texts use WRAP_CONTENT for the height, so their height follows their
    // text.
    LayoutHelper.setLayout(this.step2Text, 360, LayoutParams.WRAP_CONTENT, 121, 164, 0);
    LayoutHelper.setTextSize(this.step2Text, 25);

    this.step3Text = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt3")));
    LayoutHelper.setLayout(this.step3Text, 400, 45, 101, 334, 0);
    LayoutHelper.setTextSize(this.step3Text, 35);

    this.step2Line = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_line2"));
    LayoutHelper.setLayout(this.step2Line, 330, 3, 136, 388, 0);
    LayoutHelper.loadBackground(this.step2Line, "assets://tvuoosdk/res/line1.png", this.imageOptions, false);

    this.step4Text = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt4")));
    LayoutHelper.setLayout(this.step4Text, 360, LayoutParams.WRAP_CONTENT, 121, 407, 0);
    LayoutHelper.setTextSize(this.step4Text, 25);

    this.step5Text = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt5")));
    LayoutHelper.setLayout(this.step5Text, 400, 45, 101, 570, 0);
    LayoutHelper.setTextSize(this.step5Text, 35);

    this.step3Line = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_line3"));
    LayoutHelper.setLayout(this.step3Line, 330, 3, 136, 624, 0);
    LayoutHelper.loadBackground(this.step3Line, "assets://tvuoosdk/res/line2.png", this.imageOptions, false);

    this.step6Text = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt6")));
    LayoutHelper.setLayout(this.step6Text, 360, LayoutParams.WRAP_CONTENT, 121, 643, 0);
    LayoutHelper.setTextSize(this.step6Text, 25);

    this.guideText1 = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt7")));
    LayoutHelper.setLayout(this.guideText1, 400, 45, 101, 834, 0);
    LayoutHelper.setTextSize(this.guideText1, 35);

    this.helpLinkText = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt8")));
    LayoutHelper.setLayout(this.helpLinkText, 360, 70, 121, 900, 0);
    LayoutHelper.loadBackground(this.helpLinkText, "assets://tvuoosdk/res/wangzhidi.9.png", this.imageOptions, true);
    LayoutHelper.setTextSize(this.helpLinkText, 28);
    // The underline is added to the existing paint flags.
    this.helpLinkText.getPaint().setFlags(this.helpLinkText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

    this.guideText2 = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt9")));
    LayoutHelper.setLayout(this.guideText2, 400, 45, 101, 980, 0);
    LayoutHelper.setTextSize(this.guideText2, 25);

    this.titleText = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt10")));
    // Title and hint are WRAP_CONTENT both ways because showState replaces their text on every
    // state change.
    LayoutHelper.setLayout(this.titleText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 600, 128, 0);
    LayoutHelper.setTextSize(this.titleText, 60);

    this.titleLine = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_line4"));
    LayoutHelper.setLayout(this.titleLine, 1000, 2, 600, 209, 0);
    // This line image is loaded again by showState for each state; this first load covers the
    // screen before any state is shown.
    LayoutHelper.loadBackground(this.titleLine, "assets://tvuoosdk/res/line_blue.9.png", this.imageOptions, true);

    this.hintText = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_txt11")));
    LayoutHelper.setLayout(this.hintText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 610, 212, 0);
    LayoutHelper.setTextSize(this.hintText, 34);

    this.insertLayout = ((RelativeLayout)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_layout_insert_handle")));
    // The same size and position arguments are used for all four state panels, so they overlap.
    // Only showState's visibility settings decide which one is seen.
    LayoutHelper.setLayout(this.insertLayout, 1374, 785, 501, 250, 0);

    this.insertImage = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_imgview"));
    LayoutHelper.setLayout(this.insertImage, 951, 486, 175, 70, 0);
    LayoutHelper.loadBackground(this.insertImage, "assets://tvuoosdk/res/charuusb.png", this.imageOptions, false);

    this.insertButton = ((Button)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_btn1")));
    // insertButton and identifyRetryButton use the same wide size at the same spot. They never
    // show together because their panels are exclusive.
    LayoutHelper.setLayout(this.insertButton, 1153, 125, 110, 602, 0);
    LayoutHelper.setTextSize(this.insertButton, 40);

    LayoutHelper.setTextColors(this.insertButton, Color.parseColor("#ff979797"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff979797"));

    LayoutHelper.loadButtonBackgrounds(this.insertButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);

    // The listener receives this activity, so its click handling can call back into it.
    this.insertButton.setOnClickListener(new InsertButtonClickListener(this));

    this.identifyLayout = ((RelativeLayout)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_layout_identify_handle")));
    LayoutHelper.setLayout(this.identifyLayout, 1374, 785, 501, 250, 0);

    this.identifyImageLayout = ((LinearLayout)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_imgview2_layout")));
    // The image layout holds the spinner background view, which is not given its own setLayout
    // call here.
    LayoutHelper.setLayout(this.identifyImageLayout, 440, 440, 255, 65, 0);

    this.identifyBgView = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_imgview2bg"));
    // identifyBgView is the view that showState spins in state 1 and stops in the other states.
    LayoutHelper.loadBackground(this.identifyBgView, "assets://tvuoosdk/res/shibiezhong.png", this.imageOptions, false);
    // Pivots at 0.5 of the view itself, so it spins about its own centre. Each turn takes 1500 ms,
    // and it runs until clearAnimation is called.
    this.spinAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    this.spinAnimation.setDuration(1500L);
    // A linear interpolator turns at a constant speed, so each repeat joins the next without
    // slowing at 0 and 360 degrees.
    this.spinAnimation.setInterpolator(new LinearInterpolator());
    this.spinAnimation.setRepeatCount(Animation.INFINITE);

    this.identifyImage = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_imgview2"));
    // identifyImage gets no animation and stays still while identifyBgView spins.
    LayoutHelper.setLayout(this.identifyImage, 293, 201, 327, 179, 0);
    LayoutHelper.loadBackground(this.identifyImage, "assets://tvuoosdk/res/shibie.png", this.imageOptions, false);

    this.identifyTitle = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_identify_txt1")));
    LayoutHelper.setLayout(this.identifyTitle, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 773, 228, 0);
    LayoutHelper.setTextSize(this.identifyTitle, 55);

    this.identifyHint = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_identify_txt2")));
    LayoutHelper.setLayout(this.identifyHint, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 813, 310, 0);
    LayoutHelper.setTextSize(this.identifyHint, 35);

    this.identifyRetryButton = ((Button)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_identify_btn1")));
    LayoutHelper.setLayout(this.identifyRetryButton, 1153, 125, 110, 602, 0);
    LayoutHelper.setTextSize(this.identifyRetryButton, 40);
    // All four colours are the same blue, unlike the other buttons, which pair grey and blue.
    LayoutHelper.setTextColors(this.identifyRetryButton, Color.parseColor("#ff18b4ed"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff18b4ed"));
    LayoutHelper.loadButtonBackgrounds(this.identifyRetryButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);
    this.identifyRetryButton.setOnClickListener(new IdentifyRetryClickListener(this));

    this.networkErrorLayout = ((RelativeLayout)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_layout_network_error")));
    LayoutHelper.setLayout(this.networkErrorLayout, 1374, 785, 501, 250, 0);

    this.networkErrorImage = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_network_error_imgview"));
    LayoutHelper.setLayout(this.networkErrorImage, 408, 408, 272, 80, 0);
    LayoutHelper.loadBackground(this.networkErrorImage, "assets://tvuoosdk/res/shibieshibai.png", this.imageOptions, false);

    this.networkErrorTitle = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_network_error_txt1")));
    LayoutHelper.setLayout(this.networkErrorTitle, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 773, 228, 0);
    LayoutHelper.setTextSize(this.networkErrorTitle, 55);

    this.networkErrorHint = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_network_error_txt2")));
    LayoutHelper.setLayout(this.networkErrorHint, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 813, 310, 0);
    LayoutHelper.setTextSize(this.networkErrorHint, 35);

    this.networkErrorRetryButton = ((Button)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_network_error_btn1")));
    // The two-button panels use narrower buttons: the left one sits at the same offset as the
    // single wide button and the right one further across.
    LayoutHelper.setLayout(this.networkErrorRetryButton, 543, 125, 110, 602, 0);
    LayoutHelper.setTextSize(this.networkErrorRetryButton, 40);

    LayoutHelper.setTextColors(this.networkErrorRetryButton, Color.parseColor("#ff979797"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff979797"));
    LayoutHelper.loadButtonBackgrounds(this.networkErrorRetryButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);
    // The network-error buttons each get their own listener class, separate from the not-support
    // ones, even though the two panels are laid out the same way.
    this.networkErrorRetryButton.setOnClickListener(new NetworkRetryClickListener(this));

    this.networkErrorBackButton = ((Button)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_network_error_btn2")));
    LayoutHelper.setLayout(this.networkErrorBackButton, 543, 125, 720, 602, 0);
    LayoutHelper.setTextSize(this.networkErrorBackButton, 40);

    LayoutHelper.setTextColors(this.networkErrorBackButton, Color.parseColor("#ff979797"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff979797"));
    LayoutHelper.loadButtonBackgrounds(this.networkErrorBackButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);
    this.networkErrorBackButton.setOnClickListener(new NetworkBackClickListener(this));

    this.notSupportLayout = ((RelativeLayout)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_layout_not_support")));
    LayoutHelper.setLayout(this.notSupportLayout, 1374, 785, 501, 250, 0);

    this.notSupportTitle = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_not_support_txt1")));
    // The not-support panel places its title and hint on the left with the image to the right, a
    // different arrangement from the identify and network-error panels.
    LayoutHelper.setLayout(this.notSupportTitle, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 158, 158, 0);
    LayoutHelper.setTextSize(this.notSupportTitle, 40);

    this.notSupportLine = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_not_support_line"));
    LayoutHelper.setLayout(this.notSupportLine, 565, 2, 159, 220, 0);
    LayoutHelper.loadBackground(this.notSupportLine, "assets://tvuoosdk/res/line_black.9.png", this.imageOptions, true);

    this.notSupportHint = ((TextView)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_not_support_txt2")));
    LayoutHelper.setLayout(this.notSupportHint, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 158, 280, 0);
    LayoutHelper.setTextSize(this.notSupportHint, 35);

    this.notSupportImage = findViewById(LayoutHelper.getViewId(this, "tvuoosdk_not_support_imgview"));
    LayoutHelper.setLayout(this.notSupportImage, 408, 408, 774, 107, 0);
    // This image is loaded here and again by showState case 2 each time that state is entered.
    LayoutHelper.loadBackground(this.notSupportImage, "assets://tvuoosdk/res/buzhichi.png", this.imageOptions, false);

    this.notSupportRetryButton = ((Button)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_not_support_btn1")));
    LayoutHelper.setLayout(this.notSupportRetryButton, 543, 125, 110, 602, 0);
    LayoutHelper.setTextSize(this.notSupportRetryButton, 40);

    LayoutHelper.setTextColors(this.notSupportRetryButton, Color.parseColor("#ff979797"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff979797"));
    LayoutHelper.loadButtonBackgrounds(this.notSupportRetryButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);
    this.notSupportRetryButton.setOnClickListener(new NotSupportRetryClickListener(this));

    this.notSupportBackButton = ((Button)findViewById(LayoutHelper.getViewId(this, "tvuoosdk_not_support_btn2")));
    LayoutHelper.setLayout(this.notSupportBackButton, 543, 125, 720, 602, 0);
    LayoutHelper.setTextSize(this.notSupportBackButton, 40);

    LayoutHelper.setTextColors(this.notSupportBackButton, Color.parseColor("#ff979797"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff18b4ed"), Color.parseColor("#ff979797"));
    LayoutHelper.loadButtonBackgrounds(this.notSupportBackButton, "assets://tvuoosdk/res/anniu2.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu1.png", "assets://tvuoosdk/res/anniu2.png", this.imageOptions);
    this.notSupportBackButton.setOnClickListener(new NotSupportBackClickListener(this));
    
    // Fetched after the views are built and before startScan, so the scan thread and
    // showHintAndFinish find it already assigned.
    this.deviceConnection = SdkCore.getInstance().getDeviceConnection();
    
    // The no-argument constructor binds the Handler to the current thread's looper. onCreate runs
    // on the main thread, so runnables posted to it run there and can safely touch views.
    this.handler = new Handler();
    
    // Showing state 0 before starting the scan means the first screen is in place before the scan
    // thread could change it.
    showState(0);
    startScan();
  }
  
  // Left/right moves focus to the current state's button, alternating between two buttons where there are two.
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The focus change happens first, and the key is then still passed to super at the end of the
    // method.
    switch (keyCode) {
    case KeyEvent.KEYCODE_DPAD_LEFT:
    case KeyEvent.KEYCODE_DPAD_RIGHT:
      // States 0 and 1 have one button each, so left and right both just focus it.
      if (this.state == 0) {
        this.insertButton.requestFocus();
      } else if (this.state == 1) {
        this.identifyRetryButton.requestFocus();
      } else if (this.state == 2) {
        // Left and right behave the same. leftFocused starts true, so the first press focuses the
        // retry button and sets it false, the next focuses the back button, and so on.
        if (this.leftFocused) {
          this.notSupportRetryButton.requestFocus();
        } else {
          this.notSupportBackButton.requestFocus();
        }
        // leftFocused is shared by states 2 and 3 and is not reset by showState, so the
        // alternation carries over when the state changes.
        this.leftFocused = (!this.leftFocused);
      } else if (this.state == 3) {
        if (this.leftFocused) {
          this.networkErrorRetryButton.requestFocus();
        } else {
          this.networkErrorBackButton.requestFocus();
        }
        this.leftFocused = (!this.leftFocused);
      }
      break;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // paused is public so other code can check it; it becomes true at the first onPause, and
    // nothing in this class sets it back to false.
    this.paused = true;
  }

  /**
   * Created in onCreate on the main thread; a way for background work to post view updates back to
   * the main thread.
   */
  Handler handler;
  /**
   * Taken from SdkCore in onCreate; showHintAndFinish reads the current device from it.
   */
  DeviceConnection deviceConnection;
  public boolean paused = false;
  /**
   * The spinner view started and stopped by showState.
   */
  private View identifyBgView;
  /**
   * Built once in onCreate and reused each time state 1 is shown.
   */
  private RotateAnimation spinAnimation;
  private RelativeLayout insertLayout;
  private View insertImage;
  private Button insertButton;
  private RelativeLayout identifyLayout;
  private LinearLayout identifyImageLayout;
  private View identifyImage;
  private Button identifyRetryButton;
  private RelativeLayout networkErrorLayout;
  private View networkErrorImage;
  private TextView networkErrorTitle;
  private TextView networkErrorHint;
  private Button networkErrorRetryButton;
  private Button networkErrorBackButton;
  private RelativeLayout notSupportLayout;
  private TextView notSupportTitle;
  private TextView notSupportHint;
  private View notSupportLine;
  private View notSupportImage;
  private Button notSupportRetryButton;
  private Button notSupportBackButton;
  private TextView identifyTitle;
  private TextView identifyHint;
  private View backgroundView;
  private View sideBarView;
  private TextView step1Text;
  private View step1Line;
  private TextView step2Text;
  private TextView step3Text;
  private View step2Line;
  private TextView step4Text;
  private TextView step5Text;
  private View step3Line;
  private TextView step6Text;
  private TextView guideText1;
  private TextView helpLinkText;
  private TextView guideText2;
  private TextView titleText;
  private View titleLine;
  private TextView hintText;
  /**
   * Set at the start of onCreate, before any image load; a load attempted before that would
   * receive null options.
   */
  private DisplayImageOptions imageOptions;
  /**
   * Chooses which of the two buttons onKeyDown focuses next in states 2 and 3; true means the
   * retry button.
   */
  boolean leftFocused = true;
  /**
   * Starts at 0, matching the showState(0) call in onCreate; only showState writes it, and
   * onKeyDown reads it.
   */
  private int state = 0;
  
}
