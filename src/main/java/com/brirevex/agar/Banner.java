/*
 * A custom ViewGroup that hosts an ad creative in a WebView and reports its lifecycle over
 * string-named control calls handled by the Agar class. A public prepare or start call goes
 * through run, which builds and configures the WebView, registers the banner under an id derived
 * from that WebView, and sends an init message. JavaScript in the page calls back through the
 * "_brirevex" bridge to report size, state, audio and analytics, and events whose names start with
 * "Ads." are pushed back into the page as javascript: URLs. The banner must be attached to a
 * window first, because run needs the Handler captured in onAttachedToWindow and must be called on
 * that Handler's thread.
 */
package com.brirevex.agar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends ViewGroup {
    /**
     * Declaration order matters: run compares ordinals (Uninitialized 0, Preparing 1, Ready 2,
     * Running 3), so a requested state is never lower than the current one.
     */
    enum State {
        Uninitialized,
        Preparing,
        Ready,
        Running
    }

    /**
     * Forwards every event to onEvent and always returns null, so only names starting with "Ads."
     * have any effect.
     */
    EventListenerJSON listener = new EventListenerJSON() {
        @Override
        public Object onEvent(String name, JSONObject params) {
            Banner.this.onEvent(name, params);
            return null;
        }
    };
    WebView webview;
    State state;
    String adid;
    /**
     * Creative size in pixels as reported by the page through setSize; while either is 0,
     * onMeasure reports a 0 x 0 size.
     */
    int fmtwidth, fmtheight;
    boolean currentAttached = false;
    /**
     * Last known attach and visibility values, kept so that run can put them in the init config
     * even when they changed before the banner had an id.
     */
    String currentVisible = "unknown", currentWindowVisible = "unknown";
    /**
     * Uptime in ms when run started preparing; progress, watchdog and state updates report elapsed
     * time from this, and progress reports are skipped while it is 0.
     */
    long loadStart;
    String format;
    boolean preloaded;
    /**
     * Set from getHandler in onAttachedToWindow; run requires it to be non-null and uses its
     * Looper thread to check the calling thread.
     */
    Handler handler;
    /**
     * Decimal text of the WebView's identity hash, set in run; it names this banner in Agar's
     * registry and is appended to every control method name.
     */
    String myid;
    /**
     * One map reused on every measure pass, so each onMeasure overwrites the previous four entries
     * rather than allocating a new map.
     */
    Map<String,Object> measure_values = new HashMap<String,Object>();
    /**
     * -1 means unknown; otherwise it holds whatever integer the page last sent through setState.
     */
    int willPlayAudio;

    public Banner(Context context) {
        super(context);
        // Every constructor starts from reset, so state is never null and preloaded starts as
        // true.
        reset();
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public Banner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        reset();
    }

    /**
     * Turns the mode of a MeasureSpec into readable text for the onMeasure report; any mode
     * outside the three documented ones gives "UNDOCUMENTED_VALUE".
     */
    static String measureSpecModeString(int measure) {
        String out;
        switch(MeasureSpec.getMode(measure)) {
            case MeasureSpec.AT_MOST:
                out = "AT_MOST";
                break;
            case MeasureSpec.EXACTLY:
                out = "EXACTLY";
                break;
            case MeasureSpec.UNSPECIFIED:
                out = "UNSPECIFIED";
                break;
            default:
                out = "UNDOCUMENTED_VALUE";
        }
        return out;
    }

    /**
     * Sends a control message named method + "/" + myid, for example "AdClient.banner.init/12345";
     * before run has set myid, or after reset has cleared it, the message is only logged and
     * dropped.
     */
    void control(String method, String param) {
        if (myid == null) {
            Agar.LogDebug("Would send control but myid is null: %s \"%s\"", method, param);
        }
        else {
            Agar.control(String.format("%s/%s", method, myid), param);
        }
    }

    /**
     * Same as the String overload, but with a Map payload, which may be null.
     */
    void control(String method, Map<String,Object> params) {
        if (myid == null) {
            Agar.LogDebug("Would send control but myid is null: %s %s", method, params);
        }
        else {
            Agar.control(String.format("%s/%s", method, myid), params);
        }
    }

    /**
     * Does nothing unless a WebView exists, so repeated calls are harmless.
     */
    synchronized void destroy() {
        if(webview != null) {
            Agar.LogDebug("destroy of banner %s", myid);
            Agar.removeBanner(myid, this);
            // The WebView is copied before reset clears the field, so the posted teardown still
            // has it to blank, remove and destroy.
            final WebView tmpwebview = webview;
            reset();
            // Teardown is posted to the Handler instead of run inline, because the WebView must be
            // touched on the thread that owns it.
            sendWebviewRunnable(new Runnable() {
                @Override
                public void run() {
                    if (tmpwebview != null) {
                        tmpwebview.loadUrl("about:blank");
                        removeView(tmpwebview);
                        tmpwebview.destroy();
                        requestLayout();
                    }
                }
            }, handler);
            // When not attached, the handler is cleared so a later run fails in internalError
            // until onAttachedToWindow supplies a new one.
            if (! currentAttached) {
                handler = null;
            }
        }
    }

    /**
     * With preloaded true the URL is a file: path under Agar.mDataDirectory/adid, and otherwise
     * the ADS_URL_PATTERN template with its %(adid) and %(filename) placeholders replaced, passed
     * through Downloader.getProxiedUrl.
     */
    String get_url(String adid, String filename) {
        if (preloaded) {
            File base = new File(Agar.mDataDirectory, String.valueOf(adid));
            File file = new File(Agar.mDataDirectory, adid + "/" + filename);
            // Returns null when the resolved file is outside the ad's directory; for example a
            // filename of "../other/index.html" resolves beside the ad's folder, not inside it.
            if (!isWithin(base, file)) {
                return null;
            }
            return "file://" + file;
        }
        return Downloader.getProxiedUrl(Agar.ADS_URL_PATTERN.replace("%(adid)", adid).replace("%(filename)", filename));
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first; any
     * IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            // The trailing separator keeps a sibling like ".../123" from matching a base of
            // ".../12", and it means the base directory itself is not counted as within.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Logs and then always throws IllegalArgumentException, so a caller's code after this call
     * never runs when the check fails.
     */
    void internalError(String msg) {
        Log.e(Agar.LOGTAG, String.format("Brirevex Banner error: %s", msg));
        throw new IllegalArgumentException(msg);
    }

    /**
     * Link opening is not done here; the URL is only handed over as an "AdClient.banner.open"
     * control message.
     */
    void internalOpen(String url) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", url);
        control("AdClient.banner.open", params);
    }

    /**
     * True only in Ready or Running; Uninitialized and Preparing give false.
     */
    public boolean isReady() {
        boolean out = false;
        switch(state) {
            case Ready:
            case Running:
                out = true;
                break;
        }
        return out;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The Handler must be captured before sendAttached, and before any run, because run checks
        // it and posts through it.
        handler = getHandler();
        sendAttached(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        sendAttached(false);
    }

    /**
     * Only "Ads." events reach the page: "Ads.show" with params {"a":1} becomes
     * javascript:window.Brirevex.onNotification("show", {"a":1}), with the name JSON-quoted and
     * params written as JSON text.
     */
    void onEvent(String eventname, JSONObject params) {
        if (eventname.startsWith("Ads.")) {
            final String js = String.format("javascript:window.Brirevex.onNotification(%s, %s)", JSONObject.quote(eventname.substring("Ads.".length())), params);
            Agar.LogDebug("javascript callback for %s %s: %s", myid, webview, js);
            if (webview != null) {
                // The webview field is read again inside the runnable, when it runs, so it may be
                // null by then after destroy; the NullPointerException catch covers that case.
                sendWebviewRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Agar.LogDebug("Runnable loadUrl %s %s", webview, js);
                            webview.loadUrl(js);
                        }
                        catch(NullPointerException e) {
                            // don't care
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(webview != null) {
            // The WebView fills the whole area inside the padding.
            webview.layout(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before the WebView exists nothing is reported, because control would drop the message
        // with no id anyway.
        if(webview != null) {
            // TODO possibly save these for layout
            measure_values.put("width_mode", measureSpecModeString(widthMeasureSpec));
            measure_values.put("width", MeasureSpec.getSize(widthMeasureSpec));
            measure_values.put("height_mode", measureSpecModeString(heightMeasureSpec));
            measure_values.put("height", MeasureSpec.getSize(heightMeasureSpec));
            control("AdClient.banner.onMeasure", measure_values);
        }
        // Stays 0 x 0 until the page has called setSize with a non-zero width and height.
        if(webview == null || fmtwidth == 0 || fmtheight == 0) {
            setMeasuredDimension(0, 0);
            return;
        }

        int padw = getPaddingLeft() + getPaddingRight();
        int padh = getPaddingTop() + getPaddingBottom();

        int diffwidth = 0, diffheight = 0;

        // Fits the creative to the width first, scaling the height by the same factor; then the
        // height is fitted, scaling the width. Example: 320 x 50 with width EXACTLY 640 gives
        // scale 2 and 640 x 100; then height AT_MOST 80 gives diffheight -20 and scale 0.8, so the
        // final size is 512 x 80.
        int newfmtwidth = fmtwidth, newfmtheight = fmtheight;
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                break;
            // AT_MOST only shrinks: a positive difference, where the creative plus padding already
            // fits, is clamped to 0.
            case MeasureSpec.AT_MOST:
                diffwidth = MeasureSpec.getSize(widthMeasureSpec) - newfmtwidth - padw;
                if (diffwidth > 0) {
                    diffwidth = 0;
                }
                break;
            // EXACTLY can grow or shrink the creative, depending on the sign of the difference.
            case MeasureSpec.EXACTLY:
                diffwidth = MeasureSpec.getSize(widthMeasureSpec) - newfmtwidth - padw;
                break;
        }
        if (diffwidth != 0) {
            // The scale is new width over old width, so the aspect ratio is kept; the (int) cast
            // truncates the height.
            float scale = ((float) (newfmtwidth + diffwidth)) / ((float) newfmtwidth);
            newfmtheight = (int) ((float) newfmtheight * scale);
            newfmtwidth += diffwidth;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.AT_MOST:
                diffheight = MeasureSpec.getSize(heightMeasureSpec) - newfmtheight - padh;
                if (diffheight > 0) {
                    diffheight = 0;
                }
                break;
            case MeasureSpec.EXACTLY:
                diffheight = MeasureSpec.getSize(heightMeasureSpec) - newfmtheight - padh;
                break;
        }
        if (diffheight != 0) {
            float scale = ((float) (newfmtheight + diffheight)) / ((float) newfmtheight);
            newfmtwidth = (int) ((float) newfmtwidth * scale);
            newfmtheight += diffheight;
        }

        // Both sides changing means the second pass changed the width the first pass fitted, so
        // the aspect-fit to the width no longer holds exactly.
        if (diffwidth != 0 && diffheight != 0) {
            Agar.LogDebug("Both height and width required mutually incompatible size changes!!!");
        }

        Agar.LogDebug("onMeasure: JS %d x %d  Final: %d x %d  Delta: %d x %d  Padding: %d x %d  Spec: %s", fmtwidth, fmtheight, newfmtwidth + padw, newfmtheight + padh, diffwidth, diffheight, padw, padh, measure_values);
        // Padding is added back, since the differences above were computed with the padding taken
        // out.
        setMeasuredDimension(newfmtwidth + padw, newfmtheight + padh);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility values other than VISIBLE, INVISIBLE and GONE are reported as "unknown".
        String newvisible = "unknown";
        if (visibility == View.VISIBLE) {
            newvisible = "visible";
        }
        else if (visibility == View.INVISIBLE) {
            newvisible = "invisible";
        }
        else if (visibility == View.GONE) {
            newvisible = "gone";
        }
        // Stored for the init config in run, and also sent right away; the send is dropped if the
        // banner has no id yet.
        currentVisible = newvisible;

        Map<String,Object> params = new HashMap<String,Object>();
        params.put("visible", newvisible);
        control("AdClient.banner.configuration", params);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        String newwindowvisible = "unknown";
        if (visibility == View.VISIBLE) {
            newwindowvisible = "visible";
        }
        else if (visibility == View.INVISIBLE) {
            newwindowvisible = "invisible";
        }
        else if (visibility == View.GONE) {
            newwindowvisible = "gone";
        }
        // Same mapping as onVisibilityChanged, but for the window's visibility, sent under the
        // "window_visible" key.
        currentWindowVisible = newwindowvisible;

        Map<String,Object> params = new HashMap<String,Object>();
        params.put("window_visible", newwindowvisible);
        control("AdClient.banner.configuration", params);
    }

    /**
     *
     * @param format String (required for the first prepare or start call to this instance that is NOT followed by a destroy.
     * @return boolean (whether preparation has started successfully)
     */
    public boolean prepare(String format) {
        return prepare(format, null);
    }

    /**
     *
     * @param format String (required for the first prepare or start call to this instance that is NOT followed by a destroy.
     * @param params Map containing configuration related to state.
     * @return boolean (whether preparation has started successfully)
     */
    public boolean prepare(String format, Map<String,Object> params) {
        // Asking for Ready means a banner that is already Running stays Running, because run never
        // lowers the requested state.
        return run(format, params, State.Ready);
    }

    /**
     * Returns all per-ad fields to defaults; handler, the attach and visibility flags, and
     * measure_values are left alone so they persist across ads.
     */
    void reset() {
        preloaded = true;
        myid = null;
        webview = null;
        adid = null;
        format = null;
        loadStart = 0;
        fmtwidth = 0;
        fmtheight = 0;
        state = State.Uninitialized;
        willPlayAudio = -1;
    }

    /**
     *
     * @param format String (required for the first prepare or start call to this instance that is NOT followed by a destroy.
     * @param params Map containing configuration related to state. Notably,
     *               a "format" field in this Map takes precedence over the "format"
     *               parameter. The "preloaded" field should be set to a boolean
     *               value of false to load creatives/assets over the network instead
     *               of from local storage.
     *
     * @return boolean (whether preparation has started successfully)
     */
    public synchronized boolean run(String format, Map<String,Object> params, State desired) {
        Agar.LogDebug("banner run %s %s %s", format, params, desired);
        // Attach and thread checks come first; internalError throws, so nothing below runs if
        // either fails.
        if (handler == null) {
            internalError("Banner needs to be attached to the View hierarchy before it can be prepared/started");
        }
        if (Thread.currentThread().equals(handler.getLooper().getThread()) == false) {
            internalError("Banner prepare/start call needs be made in the same UI thread that added it to the UI hierarchy");
        }
        // A banner already past Uninitialized only sends a new desired state, never lower than its
        // current state; for example Running with desired Ready sends "Running". A non-null format
        // must match the one it was set up with.
        if(state != State.Uninitialized) {
            if (format != null && !format.equals(this.format)) {
                internalError("Different format specified for already prepared/started ad");
            }
            State newdesired = desired;
            if (desired.ordinal() < state.ordinal()) {
                newdesired = state;
            }
            Map<String,Object> params2 = new HashMap<String,Object>();
            params2.put("desired_state", newdesired.toString());
            control("AdClient.banner.configuration", params2);
            return true;
        }

        // Here state is Uninitialized, so reset only clears leftovers; it also sets preloaded back
        // to true before params may override it.
        reset();

        //banners only set this when they start preparing
        loadStart = SystemClock.uptimeMillis();
        state = State.Preparing;


        // A "format" entry in params overrides the format argument, which shadows the field until
        // it is stored below.
        if (params != null) {
            String fmt = (String) params.get("format");
            if (fmt != null) {
                format = fmt;
            }
        }
        if (format == null) {
            internalError("No format provided");
        }
        this.format = format;

        if (params != null && params.containsKey("preloaded")) {
            // The cast needs a Boolean value; any other type there throws ClassCastException out
            // of run.
            preloaded = (Boolean) params.get("preloaded");
        }

        webview = new WebView(getContext());
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // A window.close() from the page is reported as a close control message.
                control("AdClient.banner.close", (Map<String,Object>)null);
            }

            @Override
            @SuppressLint("NewApi")
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Agar.LogDebug("ConsoleMessage from %s:%d %s %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.messageLevel(), consoleMessage.message());
                String level = consoleMessage.messageLevel().toString();
                // Only ERROR and WARN console messages are sent on as jserror; returning true
                // marks every message as handled.
                if ("ERROR".equals(level) || "WARN".equals(level)) {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    params.put("url", consoleMessage.sourceId());
                    params.put("line", consoleMessage.lineNumber());
                    params.put("level", level);
                    params.put("message", consoleMessage.message());
                    control("AdClient.banner.jserror", params);
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is reported only once the banner has an id and a start time; loadStart
                // is set before the WebView exists, so during loading it is non-zero.
                if (myid != null) {
                    Agar.LogDebug("Banner %s progress %d time %d", myid, newProgress, SystemClock.uptimeMillis() - loadStart);
                    if(loadStart != 0) {
                        HashMap<String, Object> params2 = new HashMap<String, Object>();
                        params2.put("load_progress", newProgress);
                        params2.put("load_duration_ms", SystemClock.uptimeMillis() - loadStart);
                        control("AdClient.banner.analytics_info", params2);
                    }
                }
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Agar.LogDebug("Should override url loading: %s", url);
                // Navigations are never loaded in the banner itself: URLs starting with "close"
                // send close, and every other URL goes to internalOpen; returning true stops the
                // WebView's own load.
                if (url.startsWith("close")) {
                    control("AdClient.banner.close", (Map<String,Object>)null);
                    return true;
                }
                internalOpen(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Agar.LogDebug("WebView error code %d message %s url %s", errorCode, description, failingUrl);
            }
        });

         // Methods below are reachable from page JavaScript as window._brirevex; WebView calls
         // them on a background thread, not the UI thread.
         webview.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void watchdog() {
                // Sends the watchdog ping, then the elapsed ms since loadStart as analytics.
                Banner.this.control("AdClient.banner.watchdog", (Map<String,Object>) null);

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("watchdog_ms", SystemClock.uptimeMillis() - loadStart);
                Banner.this.control("AdClient.banner.analytics_info", params);
            }

           //TODO remove this arguably redundant overloaded function. It should support engagement api amongst other creatives
            @JavascriptInterface
            public void playAudio(String filename) {
                // Nothing is sent when get_url returns null, that is, when the filename leaves the
                // ad's directory in preloaded mode.
                String directurl = get_url(adid, filename);
                if (directurl == null) {
                    return;
                }
                HashMap<String,Object> info = new HashMap<String,Object>();
                info.put("directurl", directurl);
                Banner.this.control("AdClient.banner.play_audio", info);
            }

            @JavascriptInterface
            public void playAudioEx(String filename, String jObjStr) {
                try {
                    String directurl = get_url(adid, filename);
                    if (directurl == null) {
                        return;
                    }
                    // The page's JSON object becomes the payload, with "directurl" added or
                    // replaced; bad JSON is reported rather than thrown back into JavaScript.
                    Map<String,Object> info = (Map<String,Object>) Util.jsonToJavaFixup(new JSONObject(jObjStr));
                    info.put("directurl", directurl);
                    Banner.this.control("AdClient.banner.play_audio", info);
                } catch (JSONException e) {
                    Agar.reportException(e);
                }
            }

           @JavascriptInterface
            public void stopAudio() {
                Banner.this.control("AdClient.banner.stop_audio", (Map<String,Object>) null);
            }

            @JavascriptInterface
            public void open(String url) {
                internalOpen(url);
            }

            @JavascriptInterface
            public void setState(String jObjStr) {
                try {
                    Map<String, Object> kv = (Map<String, Object>) Util.jsonToJavaFixup(new JSONObject(jObjStr));

                    if (kv.containsKey("state")) {
                        // The name must match an enum constant exactly, such as "Ready"; any other
                        // value throws, and the catch reports it with no update sent.
                        state = State.valueOf((String) kv.get("state"));
                    }

                    if (kv.containsKey("willPlayAudio")) {
                        // The cast expects the value to come out of jsonToJavaFixup as an Integer;
                        // a different type is caught and reported.
                        willPlayAudio = (Integer) kv.get("willPlayAudio");
                    }

                    // Adds the elapsed ms since loadStart, then sends all keys from the page as
                    // the state update.
                    kv.put("_timestamp", SystemClock.uptimeMillis() - loadStart);
                    Banner.this.control("AdClient.banner.state_update", kv);

                } catch (Exception e) {
                    Agar.reportException(e);
                }
            }

            @JavascriptInterface
            public void analyticsInfo(String jObjStr) {
                // The raw JSON text is sent as is, through the String overload of control.
                Banner.this.control("AdClient.banner.analytics_info", jObjStr);
            }

            @JavascriptInterface
            public String get_hierarchy() {
                // Returns the view hierarchy from this banner as JSON text, built by Util.
                return Util.javaToJSONFixup(Util.getHierarchy(Banner.this)).toString();
            }

            @JavascriptInterface // TODO consider security (testing session token?)
            public void control(String method, Map<String,Object> params) {
                // The page's method name is prefixed with "AdClient.banner.", and then control
                // appends the id.
                Banner.this.control("AdClient.banner." + method, params);
            }

            @JavascriptInterface
            public String package_info(String packageName) {
                // Returns Agar's package info for the given name, turned into JSON text.
                return Util.javaToJSONFixup(Agar.mBrirevexModule.get_package_info(packageName)).toString();
            }

            @JavascriptInterface
            public void setSize(int width, int height) {
                // Only an actual change in size triggers work, so repeated calls with the same
                // size do not cause layout passes.
                if(fmtwidth != width || fmtheight != height) {
                    fmtwidth = width;
                    fmtheight = height;
                    // Posted because this bridge call runs off the UI thread; the WebView is added
                    // as a child only here, on the first size, and requestLayout then runs
                    // onMeasure with the new size.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (webview != null && webview.getParent() == null) {
                                addView(webview);
                            }
                            requestLayout();
                        }
                    });
                }
            }
        }, "_brirevex");

        Agar.mBCHandler.configureWebview(webview, format, adid);

        // The id comes from this particular WebView, so each run after a reset gets a new id and a
        // new registry entry.
        myid = Integer.toString(System.identityHashCode(webview));
        Agar.addBanner(myid, this);

        Map<String,Object> initParams = new HashMap<String,Object>();
        initParams.put("format", format);
        initParams.put("preloaded", preloaded);
        initParams.put("values", params);
        Map<String,Object> config = new HashMap<String,Object>();
        config.put("attached", currentAttached);
        config.put("visible", currentVisible);
        config.put("window_visible", currentWindowVisible);
        config.put("desired_state", desired.toString());
        initParams.put("config", config);

        // Sends format, preloaded, the caller's params and the current attach, visibility and
        // desired state in one init message; run then returns true, because failures above throw
        // instead.
        control("AdClient.banner.init", initParams);
        return true;
    }

    void sendAttached(boolean nextAttached) {
        // Stored so run's init config and destroy's handler cleanup know the current attach state.
        this.currentAttached = nextAttached;
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("attached", nextAttached);
        control("AdClient.banner.configuration", params);
    }

    void sendWebviewRunnable(Runnable runnable) {
        sendWebviewRunnable(runnable, handler);
    }

    /**
     * A post that returns false, or any throw such as a null handler, is reported through
     * Agar.reportException instead of reaching the caller.
     */
    void sendWebviewRunnable(Runnable runnable, Handler handler) {
        try {
            if (handler.post(runnable) == false) {
                throw new Exception("handler.post returned false");
            }
        }
        catch(Throwable e) {
            Agar.reportException(e);
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Stores the ad id and loads its index.html with the format as a query parameter, for example
     * ".../index.html?format=banner"; it always returns true.
     */
    boolean showAdid(String adid) {
        this.adid = adid;

        String indexurl = get_url(adid, "index.html");
        final String url = indexurl + "?format=" + format;

        Agar.LogDebug("Banner %s loading %s", myid, url);

        // Posted to the View's own queue; the catch covers a WebView cleared by destroy before the
        // load runs.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    webview.loadUrl(url);
                }
                catch(NullPointerException npe) {
                    //don't care
                }
            }
        });

        return true;
    }

    /**
     *
     * @return boolean (whether starting advertisement display was successful)
     */
    public boolean start() {
        // With no format and no params, this works only on a banner that is already prepared; on
        // an Uninitialized one, run throws "No format provided".
        return start(null, null);
    }

    /**
     *
     * @param format String (required for the first start call to this instance that is NOT followed by a destroy.
     *                            Must match the parameter to the first prepare or start call to this instance unless followed by a destroy.
     * @return boolean (whether starting advertisement display was successful)
     */
    public boolean start(String format) {
        return start(format, null);
    }

    /**
     *
     * @param format String (required for the first start call to this instance that is NOT followed by a destroy.
     *                            Must match the parameter to the first prepare or start call to this instance unless followed by a destroy.
     * @param params Map containing configuration related to state. Notably,
     *               a "format" field in this Map takes precedence over the "format"
     *               parameter. The "preloaded" field should be set to a boolean
     *               value of false to load creatives/assets over the network instead
     *               of from local storage.
     * @return boolean (whether starting advertisement display was successful)
     */
    public boolean start(String format, Map<String,Object> params) {
        return run(format, params, State.Running);
    }

    /**
     * Hides the page-reported value until the banner is Ready or Running, returning -1 before
     * that.
     */
    public int willPlayAudio() {
        if (isReady()) {
            return willPlayAudio;
        }
        return -1;
    }
}
