/*
 * Shows an ad as a full-window WebView activity and connects it to the Agar control channel.
 * onCreate reads the intent extras and resolves the ad page from either the local data directory
 * or the remote pattern. It then installs the WebView clients and a JavaScript bridge, and loads
 * the page. Page actions go out through Agar.control under command names prefixed with AdClient.
 * Events named Ads. come back in through onEvent as javascript: calls. Leaving the foreground
 * tears the WebView down and finishes the activity, and onDestroy announces the end of the
 * interstitial.
 */
package com.brirevex.agar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Interstitial extends Activity implements EventListenerJSON {

	/**
	 * get_url reads this to choose local files over the remote pattern. onCreate overwrites it
	 * from the preloaded extra, and it stays true when the extra is absent.
	 */
	boolean preloaded = true;
	/**
	 * Set in onCreate and nulled in onPause, onStop and onDestroy. onEvent checks it before
	 * posting, because events can arrive after teardown.
	 */
	WebView webview;
	String adid;
	/**
	 * Uptime in milliseconds at onCreate, used as the base for the _timestamp that setState adds.
	 */
	long loadStart;

	String get_url(String adid, String filename) {
		String url;
		if(preloaded) {
			url = "file://" + new File(Agar.mDataDirectory, adid+"/"+filename);
		} else {
			url = Agar.ADS_URL_PATTERN;
			url = url.replace("%(adid)", adid).replace("%(filename)", filename);
			url = Downloader.getProxiedUrl(url);
		}
		return url;
	}

	/**
	 * Hands a URL to the host side as AdClient.open instead of navigating the WebView. Both link
	 * clicks and the page's open call use it.
	 */
	void internalOpen(String url) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("url", url);
		Agar.control("AdClient.open", args);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Agar.control("AdClient.onConfigurationChanged", (Map) null);
	}

	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		loadStart = SystemClock.uptimeMillis();

		/*
		 * Allowed parameters for the interstitial intent:
		 * adid: String
		 * preloaded: Boolean, default true
		 * fullscreen: Boolean, default true
		 * titlebar: Boolean, default true
		 */

		
        Intent intent = getIntent();
        Agar.LogDebug("Starting interstitial with intent %s", intent);
        adid = intent.getStringExtra("adid");
        // No asset URL can be built without an adid, so the failure is reported and the activity
        // closes before any view exists.
        if (adid == null) {
        	Agar.reportException(new Exception("Interstitial started without adid"));
        	finish();
        	return;
        }
        preloaded = intent.getBooleanExtra("preloaded", preloaded);
        boolean fullscreen = intent.getBooleanExtra("fullscreen", true);
        boolean titlebar = intent.getBooleanExtra("titlebar", true);
        // The page learns its format from the query string, which is appended after any proxying.
        String url = get_url(adid, "index.html") + "?format=interstitial";
        webview = new WebView(this);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final Activity activity = this;
        webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				activity.finish();
			}

			@SuppressLint("NewApi")
			@Override
	        public boolean onConsoleMessage(ConsoleMessage cmsg) {
				Agar.LogDebug("ConsoleMessage from %s:%d %s %s", cmsg.sourceId(), cmsg.lineNumber(), cmsg.messageLevel(), cmsg.message());
				String level = cmsg.messageLevel().toString();
				// Only errors and warnings are forwarded as AdClient.jserror. Returning true marks
				// every message as handled.
				if ("ERROR".equals(level) || "WARN".equals(level)) {
					HashMap<String,Object> args = new HashMap<String, Object>();
					args.put("url", cmsg.sourceId());
					args.put("line", cmsg.lineNumber());
					args.put("level", level);
					args.put("message", cmsg.message());
					Agar.control("AdClient.jserror", args);
				}
	        	return true;
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				activity.setProgress(progress * 1000);
				Agar.LogDebug("Interstitial progress %d", progress);
			}
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Agar.LogDebug("WebView error code %d message %s url %s", errorCode, description, failingUrl);
            }
            
            @Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Agar.LogDebug("Should override url loading: %s", url);
            	// This is a prefix test, so any URL beginning with close ends the activity. Every
            	// other URL leaves the app through internalOpen.
            	if(url.startsWith("close"))
            		finish();
            	else
            		internalOpen(url);
            	
            	// Returning true means always that the webview shouldn't handle this.
            	return true;
            }
            
        });
        
        // Exposed to the ad page as window._brirevex.
        webview.addJavascriptInterface(new Object(){
            // The page calls bridge methods on a WebView background thread, not the UI thread.
            @JavascriptInterface
            @SuppressWarnings({ "unused" })
			public void open(String url) {
            	internalOpen(url);
            }
            
            @JavascriptInterface
            @SuppressWarnings({ "unused" })
			public void playAudio(String filename) {
                HashMap<String, Object> args = new HashMap<String, Object>();
                // Resolved with the same preloaded rule as the page, so audio comes from the same
                // place as the ad.
                args.put("directurl", get_url(adid, filename));
                Agar.control("AdClient.play_audio",  args);
    		}
            
            @JavascriptInterface
            @SuppressWarnings({ "unused", "unchecked" })
			public void playAudioEx(String filename, String json) {
            	try {
            		// The JSON options become a mutable HashMap. directurl is put last, so it
            		// replaces any same-named key from the page. Malformed JSON is reported and
            		// nothing plays.
            		Map<String,Object> args = (Map<String, Object>) Util.jsonToJavaFixup(new JSONObject(json));
                    args.put("directurl", get_url(adid, filename));
                    Agar.control("AdClient.play_audio",  args);
            	} catch (JSONException e) {
            		Agar.reportException(e);
            	}
    		}
            
            @JavascriptInterface
            @SuppressWarnings({ "unused" })
            public void stopAudio() {
            	Agar.control("AdClient.stop_audio", (Map)null);
            }

            @JavascriptInterface
            @SuppressWarnings({ "unused" })
			public void control(String command, String json) {
            	// The raw JSON string is passed on unparsed, under the command name prefixed with
            	// AdClient.
            	Agar.control("AdClient." + command, json);
            }
            
            @JavascriptInterface
            @SuppressWarnings({ "unused", "unchecked" })
			public void setState(String json){
            	try {
                    Map<String,Object> payload = (Map<String, Object>) Util.jsonToJavaFixup(new JSONObject(json));
                    // Elapsed milliseconds since onCreate; a state reported 2.5 s after creation
                    // carries 2500.
                    payload.put("_timestamp", SystemClock.uptimeMillis() - loadStart);
                    Agar.control("AdClient.state_update", payload);
            	} catch (Exception e) {
            		Agar.reportException(e);
            	}
            }
            
            @JavascriptInterface
            @SuppressWarnings({ "unused" })
			public String package_info(String packageName) {
            	// Returns the package details as a JSON string, since the bridge hands strings to
            	// the page.
            	return Util.javaToJSONFixup(Agar.mBrirevexModule.get_package_info(packageName)).toString();
			}
            
            @JavascriptInterface
            @SuppressWarnings({ "unused" })
			public void watchdog() {
            	Agar.control("AdClient.watchdog", (Map)null);
            }
            
            @JavascriptInterface
            @SuppressWarnings({ "unused" })
			public void analyticsInfo(String json) {
            	Agar.control("AdClient.analytics_info", json);
            }
            
        }, "_brirevex");
        Agar.mBCHandler.configureWebview(webview, "interstitial", adid);
        // Window features must be requested before setContentView, so these calls come ahead of
        // it.
        if(!titlebar)
        	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if(fullscreen)
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(webview);
        // From here onEvent receives events until onDestroy removes the listener.
        Agar.registerListener(this);
        Agar.LogDebug("Showing interstitial %s", url);
        webview.loadUrl(url);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webview = null;
		Agar.LogDebug("interstitial destroyed");
		// Tells the host side the interstitial has ended on every destroy, including the early
		// finish for a missing adid.
		Agar.queueMessage(Agar.Message.OnEndInterstitial, 0);
		Agar.removeListener(this);
	}

	@Override
	public Object onEvent(String eventName, JSONObject eventInfo) {
		// Events tagged with a $bannerid other than interstitial are dropped, while untagged
		// events pass through.
		if(eventInfo != null) {
			Object banner = eventInfo.opt("$bannerid");
			if(banner != null && ! banner.equals("interstitial"))
				return null;
		}
		
		if(eventName.startsWith("Ads.")) {
			// For Ads.closed with info {"x":1} this yields
			// javascript:window.Brirevex.onNotification("closed", {"x":1}). A null eventInfo is
			// formatted as null.
			final String url = String.format("javascript:window.Brirevex.onNotification(%s, %s)",
					JSONObject.quote(eventName.substring("Ads.".length())),
					eventInfo);
			Agar.LogDebug("javascript callback %s", url);
			if(webview != null)
				runOnUiThread(new Runnable() {
					public void run() {
						// onPause or onStop can clear the field between the check above and this
						// Runnable running on the UI thread, so the resulting NullPointerException
						// is ignored.
						try {
							webview.loadUrl(url);
						} catch(NullPointerException e) {
						}
					}
				});
		}
		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Agar.onPauseActivity(this);
		// Detaches the WebView from its parent before destroying it, then finishes, so the
		// interstitial never comes back after losing the foreground.
		if(webview != null) {
			((ViewGroup) webview.getParent()).removeView(webview);
			webview.destroy();
		}
		webview = null;
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Agar.onResumeActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		webview = null;
		finish();
	}

}
