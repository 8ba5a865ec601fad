package com.brirevex.agar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class Agar {
    static final boolean CODEANALYSIS = false;
    static final int HTTP_BLOCK_SIZE = 1024;
    static final int JSON_UPDATE_MAX_SIZE = 100 * 1024;
    static final String JSON_UPDATE_PREFS_KEY = "brirevex.%(filename).lastcheck";
    static final int MEDIA_UPDATE_MAX_SIZE = 1024 * 1024;
    static final int OUTPUT_STREAM = 3;

    static BrirevexModule mBrirevexModule;

    static int mediafiles_have, mediafiles_wanted;

    /**
     * Percentage of real time applied to script and update delays by timeTransform. 100 means no
     * scaling.
     */
    static int TIME_ACCEL = 100;

    /**
     * MONITOR_INTERVAL, VISIBILITY_TRANSITION_MONITOR and PLAYBACK_RETRY are in milliseconds.
     * MONITOR_LONG_INTERVAL and the update and state periods below are in seconds.
     */
    static int MONITOR_INTERVAL = 100;
    static int MONITOR_LONG_INTERVAL = 60;
    static int LOWERED_VOLUME = 50;
    static String UPDATE_JSON_URL = "https://cdn.sdk-vendor.example/updates/%(kiuas)%(package)/%(filename)";
    static int JSON_UPDATE_CHECK = 86400;
    static int INITIAL_UPDATE_DELAY = 0;
    static int UPDATE_RETRY = 180;
    static int SHAKE_THRESHOLD = 400;
    static int INTERNAL_STATE_PERIOD = 197;
    static int PLAYBACK_RETRY = 15 * 1000;

    static int HTTP_CONNECTION_TIMEOUT = 30 * 1000;
    static int HTTP_READ_TIMEOUT = 15 * 1000;

    static boolean DEBUG_SHAKE = false;
    static boolean DEBUG = false;

    static int VISIBILITY_TRANSITION_MONITOR = 1 * 1000;

    static int SAVED_CONTROL_MESSAGES = 100;

    static String PROXY = null;

    static Map CONFIG_EXTRA = null;

    static String ADS_URL_PATTERN = "https://cdn.sdk-vendor.example/updates/ads/%(adid)/%(filename)";

    static boolean USING_KIUAS = false;

    static boolean TESTDRIVER_IN_USE = false;

    static String LOGTAG = "Brirevex";
    static Application mApp;
    static String mPackageName;
    static ActivityManager mActivityManager;
    static AudioManager mAudioManager;
    static TelephonyManager mTelephonyManager;
    static Vibrator mVibrator;
    static long mVibratingUntil;
    static WallpaperManager mWallpaperManager;
    static Map mPlaybackJson;
    static Gestures mGestures;
    @SuppressLint("HandlerLeak")
    static Handler mHandler;
    static int mOriginalVolume;
    static long mVisibilityTransitionStart;

    static Visibility mAppVisible = Visibility.Invisible;
    static String mCurrentAudio = "null";
    static String mCurrentCampaign = "none";
    static MediaPlayer mPlayer;
    /**
     * There is one permit. init() takes it and the worker gives it back once mHandler exists.
     */
    static Semaphore mInitialisationLock = new Semaphore(1);
    static LooperThread looperThread;
    /**
     * This is raised on every playback replacement and stamped into arg2 of payload and session
     * messages.
     */
    static int mMiniPythonEpoch = 0;
    /**
     * This is the net count of script "active" acquires minus releases. It keeps the app active
     * while no activity is visible.
     */
    static int mActiveCount = 0;
    static Random mRandom = new Random();
    /**
     * It is volatile because permitNetworking writes it on the caller's thread before init, and
     * the worker reads and writes it later.
     */
    static volatile boolean mNetworkingPermitted = true;
    static BCHandler mBCHandler;
    /**
     * The handler only reports the throwable. The thread still ends, so a crash in the worker
     * stops all message handling.
     */
    static Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread thread, Throwable ex) {
            reportException(ex);
        }
    };

    static PackageManager mPackageManager;
    static PowerManager mPowerManager;
    static Activity mCurrentActivity;
    static File mDataDirectory;

    // Session messages held back while the app is inactive
    static Stack<android.os.Message> mSessionMessages = new Stack<android.os.Message>();
    static boolean mLastStateReport = false;
    static long mAccumulatedSessionTime = 0, mCurrentInteractivityStart = 0;

    static ArrayList<Object> mEventListeners = new ArrayList<Object>();

    static Map<String, Banner> mBanners = new HashMap<String, Banner>();

    static DownloadControl[] downloads = new DownloadControl[]{
            new DownloadControl("config.json"),
            new DownloadControl("playback.jmp"),
            new DownloadControl("playback.json"),
    };

    /**
     * This is non-null only while the builtin script is loaded. It holds the controls to replay to
     * the next script loaded from a file.
     */
    static List<Pair<String, Map>> mSavedControlMessages;
    static MiniPython mMiniPython;

    // Files currently opened for audio playback
    static RandomAccessFile playaudio_inputfile = null;
    static AssetFileDescriptor playaudio_inputafd = null;

    /**
     * These record the args key and value of the last prepared source, used to detect a repeat
     * request for the same audio.
     */
    static Object lastPlayAudioKey, lastPlayAudioValue;

    static Set<String> mAdFormatsAvailable = Collections.synchronizedSet(new HashSet<String>());

    enum Message {
        MonitorVisibility, MonitorAudioState, CheckUpdates, OnShake, OnPyTimer, AppStateChange,
        OnAudioComplete, ReportState, UpdatePlayback, OnControl, SendInternalState,
        AppStateChangePoll, OnEndInterstitial
    }

    enum Visibility {
        Invisible, Visible, Transition
    }

    static class LooperThread extends Thread {
        Message currentMessage;
        Message lastMessage;

        public LooperThread() {
            super("Brirevex Worker");
            // As a daemon the worker does not keep the process alive. Looper.loop below never
            // returns.
            setDaemon(true);
        }

        @Override
        @SuppressLint("HandlerLeak")
        public void run() {
            mBrirevexModule = new BrirevexModule();
            mAudioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
            mTelephonyManager = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
            mPowerManager = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
            mActivityManager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
            mPackageManager = mApp.getPackageManager();
            mWallpaperManager = WallpaperManager.getInstance(mApp);
            mVibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
            mBCHandler = new BCHandler();

            // The cache directory can be cleared by the system. Only downloads live here, while
            // persistent values are kept under getDir.
            mDataDirectory = new File(mApp.getCacheDir(), "brirevex");
            mDataDirectory.mkdirs();
            // Config is loaded before the handler exists, so the intervals used for the first
            // queued messages already come from it. loadConfig needs mBrirevexModule and
            // mDataDirectory, which are set above.
            loadConfig();
            LogDebug("SDK version %s", getSdkVersion());

            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message message) {
                    try {
                        // The queue helpers in this class put a Message ordinal in what. This maps
                        // it back.
                        currentMessage = Message.values()[message.what];
                        switch (currentMessage) {
                            case CheckUpdates:
                                checkUpdates();
                                break;
                            case OnShake:
                                if (mMiniPython != null)
                                    mMiniPython.callMethod("on_shake", message.obj);
                                break;
                            case OnPyTimer:
                                // Timers from an earlier script load are dropped
                                if (message.arg2 == mMiniPythonEpoch) {
                                    onAppStateChange();
                                    // A timer can reach the handler before its session second has
                                    // arrived. Example: arg1 = 70 handled at session second 64 is
                                    // requeued for 6000 ms. onAppStateChange runs first so that
                                    // sessionLength reflects the current active state.
                                    if (message.arg1 > Agar.sessionLength()) {
                                        queueSessionMessage(Message.OnPyTimer, 1000 * (message
                                                .arg1 - Agar.sessionLength()), message.obj);
                                    } else {
                                        if (mMiniPython != null) {
                                            mMiniPython.callMethod("apply", message.obj,
                                                    Collections.emptyList());
                                        }
                                    }
                                }
                                break;
                            case OnAudioComplete:
                                onAudioComplete();
                                break;
                            case MonitorVisibility:
                                monitorAppVisibility();
                                break;
                            case MonitorAudioState:
                                monitorAudioState();
                                break;
                            case AppStateChange:
                                onAppStateChange();
                                break;
                            case AppStateChangePoll:
                                onAppStateChange();
                                // This poll reschedules itself every MONITOR_LONG_INTERVAL
                                // seconds, 60 by default. It picks up active-state changes, such
                                // as the audio mode, that no other message reports.
                                queueMessage(Message.AppStateChangePoll, MONITOR_LONG_INTERVAL * 1000);
                                break;
                            case ReportState:
                                if (mMiniPython != null) {
                                    mMiniPython.callMethod("on_interactivity", isAppActive());
                                }
                                break;
                            case SendInternalState:
                                Analytics.event("internal_state", Agar.getInternalState());
                                // The report repeats every INTERNAL_STATE_PERIOD seconds of active
                                // session time, scaled by TIME_ACCEL.
                                queueSessionMessage(Message.SendInternalState, 1000
                                        * timeTransform(INTERNAL_STATE_PERIOD));
                                break;
                            case OnEndInterstitial:
                                // Notify the script
                                if (mMiniPython != null) {
                                    mMiniPython.callMethod("on_interstitial_end");
                                }
                                break;
                            case UpdatePlayback:
                                boolean replace = true;
                                // A playing clip is never interrupted by a script replacement. The
                                // check is retried after PLAYBACK_RETRY ms of session time, 15000
                                // by default.
                                if (mPlayer != null && mPlayer.isPlaying()) {
                                    replace = false;
                                } else if (mMiniPython != null) {
                                    try {
                                        Object r = mMiniPython.callMethod("on_new_playback");
                                        // Only an explicit False from the script vetoes the
                                        // replacement. None, any other value, or a script error
                                        // lets it go ahead.
                                        if ((r instanceof Boolean) && ((Boolean) r == false)) {
                                            replace = false;
                                        }
                                    } catch (MiniPython.ExecutionError e) {
                                    }
                                }
                                if (replace) {
                                    // Shake detection and the old script are torn down before the
                                    // new script loads, so no callback reaches a cleared script.
                                    if (mGestures != null) {
                                        mGestures.stop();
                                    }
                                    if (mMiniPython != null) {
                                        mMiniPython.clear();
                                    }
                                    mMiniPython = null;
                                    // Raising the epoch before loading the new script invalidates
                                    // every timer the old script queued, whether it is on the
                                    // handler queue or held on mSessionMessages.
                                    mMiniPythonEpoch++;
                                    loadPlayback();
                                    // Media is looked up against the newly loaded script's
                                    // download list.
                                    findDownloadMedia();
                                } else {
                                    queueSessionMessage(Message.UpdatePlayback, PLAYBACK_RETRY, null);
                                }
                                break;
                            case OnControl:
                                Object[] args = (Object[]) message.obj;
                                if (args[0].equals("permitNetworking")) {
                                    // The map must hold a Boolean "permit". Without one, the
                                    // unboxing throws and the exception is reported by the catch
                                    // below.
                                    boolean newPermitted = (Boolean) (((Map) args[1])
                                            .get("permit"));
                                    if (newPermitted != mNetworkingPermitted) {
                                        mNetworkingPermitted = newPermitted;
                                        if (mNetworkingPermitted) {
                                            // We may have pending items to download that couldn't
                                            // be started before
                                            queueMessage(Message.CheckUpdates, 0);
                                            SalmiakkiClient.dispatchImmediate();
                                        }
                                    }
                                }
                                if (args[0].equals("active")) {
                                    Map m = (Map) args[1];
                                    // A map with both "acquire" and "release" leaves the count
                                    // unchanged but still triggers a state check.
                                    if (m.containsKey("acquire")) {
                                        mActiveCount++;
                                    }
                                    if (m.containsKey("release")) {
                                        mActiveCount--;
                                    }
                                    LogDebug("mActiveCount is %d", mActiveCount);
                                    queueMessage(Message.AppStateChange, 0);
                                }
                                if (mMiniPython != null) {
                                    // The script sees the control only after the built-in handling
                                    // above. Controls that arrive while no script is loaded are
                                    // not recorded.
                                    mMiniPython.callMethod("on_control", args[0], args[1]);
                                    if (mSavedControlMessages != null) {
                                        // This keeps the list below SAVED_CONTROL_MESSAGES before
                                        // adding, oldest first out. With 100, at most 99 messages
                                        // are kept. The list exists only while the builtin script
                                        // runs.
                                        while (mSavedControlMessages.size() + 1
                                                >= SAVED_CONTROL_MESSAGES) {
                                            mSavedControlMessages.remove(0);
                                        }
                                        mSavedControlMessages.add(new Pair<String, Map>((String)
                                                args[0], (Map) args[1]));
                                    }
                                }
                                break;
                            default:
                                LogDebug(String.format("Message %s not handled", currentMessage
                                        .toString()));
                        }
                    } catch (MiniPython.ExecutionError e) {
                        // The MiniPython client already reports script errors
                    } catch (Exception e) {
                        reportException(e);
                    } finally {
                        // lastMessage and currentMessage are read by getInternalState from other
                        // threads, so a stuck handler shows up there.
                        lastMessage = currentMessage;
                        currentMessage = null;
                    }
                }
            };
            // This is the only release of the permit that init() acquires, and it comes after
            // mHandler exists. A second init() blocks on acquire until then, and then finds
            // mHandler set.
            mInitialisationLock.release();
            registerFormatListener();
            try {
                Analytics.prepareAnalytics();
            } catch (Exception e) {
                reportException(e);
            }
            if (!TESTDRIVER_IN_USE) {
                loadPlayback();
            } else {
                // With no playback loaded, load_count reports -1, and timers queued later carry
                // the same epoch.
                mMiniPythonEpoch = -1;
            }
            // This first poll computes the active state. Until the app becomes active, the two
            // session messages below are held on mSessionMessages.
            queueMessage(Message.AppStateChangePoll, 0);
            queueSessionMessage(Message.CheckUpdates, timeTransform(INITIAL_UPDATE_DELAY) * 1000);
            queueSessionMessage(Message.SendInternalState, timeTransform(INTERNAL_STATE_PERIOD) * 1000);
            mBCHandler.registerForLifecycleCallbacks(mApp);
            Looper.loop();
        }
    }

    static final String getLocale() {
        Locale locale = Locale.getDefault();
        String result = "zzz-zzz";
        try {
            // Example: English (United States) gives "eng-usa". Locales without ISO-3 codes throw,
            // and the placeholder is kept.
            result = (locale.getISO3Language() + "-" + locale.getISO3Country()).toLowerCase(Locale
                    .US);
        } catch (MissingResourceException e) {
            // Unknown locale, keep the placeholder
        }
        return result;
    }

    static final int getVolume() {
        // This is an integer percentage of the maximum music volume. Example: 7 of 15 gives 46. It
        // needs mAudioManager, which the worker sets.
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // *** Debugging.

    static void LogDebug(String s) {
        if (DEBUG) Log.d(Agar.LOGTAG, s);
    }

    static void LogDebug(String s, Exception e) {
        if (DEBUG) Log.d(Agar.LOGTAG, s, e);
    }

    static void LogDebug(String format, Object... args) {
        if (DEBUG) Log.d(Agar.LOGTAG, String.format(Locale.US, format, args));
    }

    @SuppressLint({"NewApi", "SdCardPath"})
    static void LogHeap(String s) {
    }

    static void checkUpdates() {
        findUpdates();

        // The retry is a plain delay, so it also fires while the app is inactive. findUpdates then
        // does nothing because shouldDownloadNow requires an active app.
        if (!TESTDRIVER_IN_USE && mNetworkingPermitted) {
            // Schedule for later
            queueMessage(Message.CheckUpdates, timeTransform(UPDATE_RETRY) * 1000);
        }
    }

    /**
     * Send a control message to the embedded script.
     *
     * @param what The type of job
     * @param jsonString Arguments to the job, in JSON syntax. Null if no arguments for this job.
     */
    public static void control(String what, String jsonString) {
        Map args = null;
        if (jsonString != null) {
            try {
                args = (Map) Util.jsonToJavaFixup(new JSONObject(jsonString));
            } catch (Exception e) {
                // A malformed JSON string is reported and then thrown back to the caller. Nothing
                // is queued.
                reportException(e);
                throw new RuntimeException(e);
            }
        }
        control(what, args);
    }

    /**
     * Send a control message to the embedded script.
     *
     * @param what The type of job
     * @param args Arguments to the job.  May be null if the job needs no arguments.
     * @see #control(String, String)
     */
    public static void control(String what, Map<?, ?> args) {
        Object[] params = new Object[]{what, args};
        // Before init has created the handler, queueMessage drops the control. The map itself is
        // queued, not a copy.
        queueMessage(Message.OnControl, 0, params);
    }

    static void doVibrate(List<Integer> times) {
        try {
            if (mVibrator != null) {
                long[] pattern = new long[times.size()];
                int sum = 0;
                for (int i = 0; i < times.size(); i++) {
                    pattern[i] = times.get(i);
                    sum += pattern[i];
                }
                // Any running pattern is cancelled first. A new pattern replaces it rather than
                // queueing behind it.
                mVibrator.cancel();
                // The pattern alternates wait and vibrate durations, and -1 plays it once.
                // mVibratingUntil is the start time plus the sum of all durations.
                mVibrator.vibrate(pattern, -1);
                mVibratingUntil = System.currentTimeMillis() + sum;
            }
        } catch (SecurityException e) {
            // No permission to vibrate
        }
    }

    static void findDownloadMedia() {
        Log.d("Download", "findDownloadMedia called");

        try {
            if (mMiniPython != null) {
                final List<String> downloadUrls =
                        (List<String>) mMiniPython.callMethod("on_get_downloads");
                // The counters restart on every lookup. Files already on disk count at once, and
                // downloads count as they complete.
                mediafiles_wanted = downloadUrls.size();
                mediafiles_have = 0;
                for (final String url : downloadUrls) {
                    File localFile = urlToFile(url);
                    if (!localFile.isFile()) {
                        final String actualUrl = getActualDownloadUrl(url);
                        Downloader.download(actualUrl, localFile, MEDIA_UPDATE_MAX_SIZE, new Downloader
                                .Control() {
                            File local = localFile;

                            public void complete(String etag) {
                                mediafiles_have += 1;
                            }

                            public void error(Exception error) {
                                Analytics.logDownloadError(actualUrl, error);
                            }

                            public boolean shouldStart() {
                                // The file is checked again when the download actually starts, so
                                // a URL queued twice is fetched once.
                                return !local.isFile();
                            }
                        }, null);
                    } else {
                        mediafiles_have += 1;
                    }
                }
            }
        } catch (MiniPython.ExecutionError e) {
            // Script errors are reported by the MiniPython client
        } catch (Exception e) {
            reportException(e);
        }
    }

    static void findUpdates() {
        if (shouldDownloadNow()) {
            boolean started = false;
            for (DownloadControl dc : downloads) {
                if (dc.shouldStart()) {
                    // When a playback download starts, media lookup waits. A changed playback runs
                    // findDownloadMedia itself after it loads.
                    if (dc.isPlayback()) {
                        started = true;
                    }

                    Downloader.download(dc.getUrl(), dc.getFile(), dc.getMaxSize(), dc, dc
                            .getEtag());
                }
            }

            if (!started) {
                findDownloadMedia();
            }
        }
    }

    // "url|path" entries download from the part before the bar
    static String getActualDownloadUrl(String url) {
        // Example: "u|dir/a.ogg" downloads from "u". A URL without a bar is used as it is.
        return url.contains("|") ? url.split("\\|")[0] : url;
    }

    static InputStream getAssetStream(String filename, Context context, boolean debugOnFailure) {
        String path = "brirevex/" + filename;
        InputStream stream = null;
        try {
            stream = context.getAssets().open(path);
        } catch (IOException e) {
            if (debugOnFailure) {
                LogDebug("Request for unknown asset " + filename, e);
            }
        }
        // The stream is null when the asset is missing.
        return stream;
    }

    static InputStream getAssetStream(String filename, boolean debugOnFailure) {
        return getAssetStream(filename, mApp, debugOnFailure);
    }

    /**
     * Find a given banner, if it exists.
     *
     * @param bannerId The unique ID of the banner to fetch.
     * @return The banner object, or Null if no such banner exists right now.
     */
    static Banner getBanner(String bannerId) {
        synchronized (mBanners) {
            return mBanners.get(bannerId);
        }
    }

    static void addBanner(String bannerId, Banner b) {
        synchronized (mBanners) {
            mBanners.put(bannerId, b);
        }
    }

    static void removeBanner(String bannerId, Banner b) {
        synchronized (mBanners) {
            if (getBanner(bannerId) != b) {
                LogDebug("Banner remove %s doesn't match: expected %s got %s", bannerId, b,
                        getBanner(bannerId));
            }
            // The entry is removed even when it holds a different banner object. The mismatch is
            // only logged.
            mBanners.remove(bannerId);
        }
    }

    static Map<String, ?> getConnectivityInfo() {
        ConnectivityManager conMgr = (ConnectivityManager) mApp.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("background_data", conMgr.getBackgroundDataSetting());
        result.put("active_network_info", activeNetwork != null);
        if (activeNetwork != null) {
            result.put("available", activeNetwork.isAvailable());
            result.put("roaming", activeNetwork.isRoaming());
            result.put("connected", activeNetwork.isConnected());
            result.put("type", activeNetwork.getTypeName());
            result.put("subtype", activeNetwork.getSubtypeName());
        }
        return result;
    }

    /**
     * Request information about the current state of the library.
     * 'SlowOperationsRunning' tells whether the SlowOperations thread exists; if it does,
     * 'SlowOperationsThreadId', 'SlowOperationsThreadState', 'SlowOperationsWork' (the running
     * work, or "(idle)") and, if any work has run, 'SlowOperationsLastWork' are included.
     * 'WorkerRunning' tells whether the worker thread exists; if it does, 'WorkerThreadId',
     * 'WorkerThreadState', 'WorkerCurrentMessage' (the message being handled, or "(idle)") and,
     * if any message has been handled, 'WorkerLastMessage' are included.
     * 'MediaTotal' and 'MediaHave' count the wanted and present media files.
     *
     * @return HashMap with state data
     */
    public static Map<String, ?> getInternalState() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        HandlerThread thread = SlowOperations.mHandlerThread;
        result.put("SlowOperationsRunning", thread != null);
        // The thread references are copied to locals first, so each null test and the reads after
        // it see the same object.
        if (thread != null) {
            result.put("SlowOperationsThreadId", thread.getThreadId());
            result.put("SlowOperationsThreadState", thread.getState().toString());
            Runnable lastSOWork = SlowOperations.mLastRan;
            Runnable currentSOWork = SlowOperations.mRunning;
            if (lastSOWork != null) {
                result.put("SlowOperationsLastWork", lastSOWork.toString());
            }
            if (currentSOWork != null) {
                result.put("SlowOperationsWork", currentSOWork.toString());
            } else {
                result.put("SlowOperationsWork", "(idle)");
            }
        }
        LooperThread looperThread = Agar.looperThread;
        result.put("WorkerRunning", looperThread != null);
        if (looperThread != null) {
            result.put("WorkerThreadId", looperThread.getId());
            result.put("WorkerThreadState", looperThread.getState().toString());
            Message lastMessage = looperThread.lastMessage;
            Message currentMessage = looperThread.currentMessage;
            if (lastMessage != null) {
                result.put("WorkerLastMessage", lastMessage.toString());
            }
            result.put("WorkerCurrentMessage", (currentMessage != null) ? currentMessage
                    .toString() : "(idle)");
        }
        result.put("MediaTotal", mediafiles_wanted);
        result.put("MediaHave", mediafiles_have);
        return result;
    }

    /**
     * Return internal state information as a JSONObject.
     *
     * @return A JSONObject that describes the current state within Worker Threads.
     * @see #getInternalState()
     */
    public static JSONObject getInternalStateJSON() {
        return (JSONObject) Util.javaToJSONFixup(getInternalState());
    }

    /**
     * Return the library version.
     *
     * @return The sdk library version, or "development" if it can't be determined.
     */
    static String getSdkVersion() {
        String result;
        try {
            // The version class is tried first, then "git" from the buildinfo.json asset, then
            // "development".
            result = (String) Class.forName("com.brirevex.agar.version")
                    .getDeclaredField("version").get(null);
        } catch (Exception e) {
            try {
                result = new JSONObject(Util.inputStreamToString(getAssetStream("buildinfo.json",
                        false))).getString("git");
            } catch (Exception e2) {
                result = "development";
            }
        }
        return result;
    }

    /**
     * Init the library for use.  Calls on the library will be possible, but not yet operational,
     * as the library starts a background thread.
     *
     * @param app A valid Application instance to work with
     * @param kiuasToken KIUAS token for the Salmiakki client, or null.
     * @see #init(Activity)
     */
    public static synchronized void init(Application app, String kiuasToken) {
        // A non-null token takes effect even when the library is already initialised.
        if (kiuasToken != null) {
            USING_KIUAS = true;
            Analytics.SALMIAKKI_ID = kiuasToken;
        }

        if (mApp != null && mHandler != null) {
            // Already initialised
        } else {
            mPackageName = app.getPackageName();
            try {
                // Once the first worker has started, the permit is never returned. Later calls
                // pass the mHandler check above and do not reach this acquire.
                mInitialisationLock.acquire();
            } catch (InterruptedException e) {
            }
            // This is rechecked after the acquire because a previous call may have started the
            // worker while this one waited. Without the check a second LooperThread would start.
            if (mApp == null || mHandler == null) {
                mApp = app;
                looperThread = new LooperThread();
                looperThread.setPriority(Thread.MAX_PRIORITY);
                looperThread.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
                looperThread.start();
            }
        }
    }

    /**
     * Init the library for use with no KIUAS client id.
     *
     * @see #init(Activity, String)
     */
    public static void init(Activity activity) {
        init(activity.getApplication(), null);
    }

    /**
     * Init the library for use from an Activity.
     *
     * @param activity An Activity of the application
     * @param kiuasToken KIUAS token for the Salmiakki client, or null
     * @see #init(Application, String)
     */
    public static void init(Activity activity, String kiuasToken) {
        init(activity.getApplication(), kiuasToken);
    }

    /**
     * Init the library for use with no KIUAS client id.
     *
     * @param app A valid Application instance to work with
     * @see #init(Application, String)
     */
    public static void init(Application app) {
        init(app, null);
    }

    /**
     * Checks if an ad format is currently available.
     * Possible values include "interstitial" and the ad format id
     * @param format the format to check
     * @return true when an ad is available for this format, otherwise false
     */
    public static boolean isAdFormatAvailable(String format) {
        return mAdFormatsAvailable.contains(format);
    }

    static final boolean isAppActive() {
        if (isAudioIdle()) {
            // The app is active only when audio is idle and at least one reason holds: a visible
            // or transitioning activity, or a script "active" acquire. Acquire and release must
            // come in pairs for the count to stay meaningful.
            return (mActiveCount + (mAppVisible != Visibility.Invisible ? 1 : 0)) >= 1;
        } else {
            return false;
        }
    }

    static boolean isAudioIdle() {
        // With no AudioManager yet, audio never counts as idle, so the app is inactive until the
        // worker has started. A missing TelephonyManager counts as no call.
        return mAudioManager != null && mAudioManager.getMode() == AudioManager.MODE_NORMAL && (mTelephonyManager == null || mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
    }

    static void loadConfig() {
        CONFIG_EXTRA = null;
        try {
            JSONObject o = new JSONObject(Util.inputStreamToString(getAssetStream("config.json",
                    true)));
            loadConfig(o);
        } catch (Exception e) {
            reportException(e);
        }

        // Files are applied after the asset and in this order, so a key in a later file overrides
        // the same key in earlier ones. Each "extra" object replaces CONFIG_EXTRA as a whole.
        for (File file : new File[]{
                new File(mDataDirectory, "config.json"),
                new File(new File(mApp.getFilesDir(), ".brirevex"),
                        "config.json"),
                new File(new File(mApp.getFilesDir(), ".brirevex"),
                        "config2.json"),
                new File(new File(mApp.getFilesDir(), ".brirevex"),
                        String.format("config.%s.json", mPackageName)),
        }) {
            if (file.isFile()) {
                try {
                    JSONObject o = new JSONObject(Util.inputStreamToString(new FileInputStream
                            (file)));
                    loadConfig(o);
                } catch (Exception e) {
                    file.delete();
                    reportException(e);
                    // Resetting the config timestamp makes the next update check download
                    // config.json again, unconditionally, to replace the deleted file.
                    setJsonUpdateTimestamp("config.json", 0);
                    continue;
                }
            }
        }
        LogDebug("Debug is " + ((DEBUG) ? "true" : "false"));
        if (PROXY != null) {
            LogDebug("Proxy is " + PROXY);
            try {
                String[] p = PROXY.split(":", 2);
                int proxyport = Integer.parseInt(p[1]);
                Downloader.theProxy = new URL("http", p[0], proxyport, "");
            } catch (Exception e) {
                LogDebug("Error working out proxy", e);
            }
        }
    }

    static void loadConfig(JSONObject o) {
        // Each default is the current value, so a key absent from this file keeps what the asset
        // or an earlier file set.
        MONITOR_INTERVAL = o.optInt("MONITOR_INTERVAL", MONITOR_INTERVAL);
        MONITOR_LONG_INTERVAL = o.optInt("MONITOR_LONG_INTERVAL", MONITOR_LONG_INTERVAL);
        LOWERED_VOLUME = o.optInt("LOWERED_VOLUME", LOWERED_VOLUME);
        JSON_UPDATE_CHECK = o.optInt("JSON_UPDATE_CHECK", JSON_UPDATE_CHECK);
        INITIAL_UPDATE_DELAY = o.optInt("INITIAL_UPDATE_DELAY", INITIAL_UPDATE_DELAY);
        UPDATE_RETRY = o.optInt("UPDATE_RETRY", UPDATE_RETRY);
        UPDATE_JSON_URL = o.optString("UPDATE_JSON_URL", UPDATE_JSON_URL);
        SHAKE_THRESHOLD = o.optInt("SHAKE_THRESHOLD", SHAKE_THRESHOLD);
        DEBUG_SHAKE = o.optBoolean("DEBUG_SHAKE", DEBUG_SHAKE);
        DEBUG = o.optBoolean("DEBUG", DEBUG);
        VISIBILITY_TRANSITION_MONITOR = o.optInt("VISIBILITY_TRANSITION_MONITOR",
                VISIBILITY_TRANSITION_MONITOR);
        HTTP_CONNECTION_TIMEOUT = o.optInt("HTTP_CONNECTION_TIMEOUT", HTTP_CONNECTION_TIMEOUT);
        HTTP_READ_TIMEOUT = o.optInt("HTTP_READ_TIMEOUT", HTTP_READ_TIMEOUT);
        PLAYBACK_RETRY = o.optInt("PLAYBACK_RETRY", PLAYBACK_RETRY);
        INTERNAL_STATE_PERIOD = o.optInt("INTERNAL_STATE_PERIOD", INTERNAL_STATE_PERIOD);
        SAVED_CONTROL_MESSAGES = o.optInt("SAVED_CONTROL_MESSAGES", SAVED_CONTROL_MESSAGES);
        PROXY = o.optString("PROXY", PROXY);
        TIME_ACCEL = o.optInt("TIME_ACCEL", TIME_ACCEL);
        // TIME_ACCEL is a percentage of real time, clamped to 1..100. Example: 250 becomes 100,
        // and 0 becomes 1.
        TIME_ACCEL = Math.max(Math.min(TIME_ACCEL, 100), 1);

        Analytics.ANALYTICS_DISPATCH_INTERVAL = o.optInt("ANALYTICS_DISPATCH_INTERVAL",
                Analytics.ANALYTICS_DISPATCH_INTERVAL);
        Analytics.SALMIAKKI_ENABLED = o.optBoolean("SALMIAKKI_ENABLED", Analytics
                .SALMIAKKI_ENABLED);
        Analytics.SALMIAKKI_URL = o.optString("SALMIAKKI_URL", Analytics.SALMIAKKI_URL);
        Analytics.SALMIAKKI_EXPIRATION = o.optInt("SALMIAKKI_EXPIRATION", Analytics
                .SALMIAKKI_EXPIRATION);
        Analytics.SALMIAKKI_MAX_DISPATCH = o.optInt("SALMIAKKI_MAX_DISPATCH", Analytics
                .SALMIAKKI_MAX_DISPATCH);
        Analytics.SALMIAKKI_SAMPLE_RATE = o.optInt("SALMIAKKI_SAMPLE_RATE", Analytics
                .SALMIAKKI_SAMPLE_RATE);
        Analytics.SALMIAKKI_ID = o.optString("SALMIAKKI_ID", Analytics.SALMIAKKI_ID);

        JSONObject x = o.optJSONObject("extra");
        if (x != null) {
            CONFIG_EXTRA = (Map) Util.jsonToJavaFixup(x);
        }
    }

    static void loadPlayback() {
        InputStream playbackInputstream = null;
        File[] files = new File[]{
                new File(new File(mApp.getFilesDir(), ".brirevex"),
                        String.format("playback.%s.jmp", mPackageName)),
                new File(new File(mApp.getFilesDir(), ".brirevex"),
                        "playback.jmp"),
                new File(mDataDirectory, "playback.jmp"),
        };

        File scriptFile = null;
        for (File file : files) {
            if (file.isFile()) {
                try {
                    playbackInputstream = new FileInputStream(file);
                    LogDebug("Using " + file.toString());
                    scriptFile = file;
                    break;
                } catch (Exception e) {
                    // A file that cannot be opened is deleted and its timestamp reset, and the
                    // search goes on to the next candidate.
                    file.delete();
                    reportException(e);
                    setJsonUpdateTimestamp("playback.jmp", 0);
                    continue;
                }
            }
        }
        try {
            boolean usingBuiltinScript = false;
            if (playbackInputstream == null) {
                LogDebug("Using builtin playback.jmp");
                playbackInputstream = getAssetStream("playback.jmp", true);
                usingBuiltinScript = true;
            }
            // on_start runs before any replay, so the script is set up when the replayed controls
            // arrive.
            mMiniPython = new MiniPython();
            mMiniPython.setClient(new MiniPython.Client() {
                @Override
                public void onError(MiniPython.ExecutionError ex) {
                    Agar.reportException(ex);
                }

                @Override
                public void print(String s) throws MiniPython.ExecutionError {
                    Agar.LogDebug(s);
                }
            });
            mMiniPython.addModule("brirevex", mBrirevexModule);
            mMiniPython.setCode(new BufferedInputStream(playbackInputstream));
            playbackInputstream.close();

            mMiniPython.callMethod("on_start");

            // Controls recorded while the builtin script ran are replayed once, between start and
            // finish markers, to the first script loaded from a file. The list is then dropped, so
            // later loads get no replay.
            if (mSavedControlMessages != null && !usingBuiltinScript) {
                if (mSavedControlMessages.size() > 0) {
                    // Replay the control messages received while the builtin script ran
                    mMiniPython.callMethod("on_control", "playback_replay_start", null);
                    for (Pair<String, Map> pair : mSavedControlMessages) {
                        mMiniPython.callMethod("on_control", pair.first, pair.second);
                    }
                    mMiniPython.callMethod("on_control", "playback_replay_finish", null);
                }
                mSavedControlMessages = null;
            }
            // Each load of the builtin script starts a fresh, empty recording list. With
            // SAVED_CONTROL_MESSAGES at 0 or less, nothing is recorded.
            if (usingBuiltinScript) {
                if (SAVED_CONTROL_MESSAGES > 0) {
                    mSavedControlMessages = new ArrayList<Pair<String, Map>>();
                }
            }
        } catch (Exception e) {
            reportException(e);
            mMiniPython = null;
            if (playbackInputstream != null) {
                try {
                    playbackInputstream.close();
                } catch (IOException e2) {
                }
            }
            // A script that fails to load is deleted, so the next reload falls back to the next
            // candidate file or to the builtin asset.
            if (scriptFile != null) {
                scriptFile.delete();
            }
        }
    }

    static Intent makeIntent(Map<String, ?> args) throws MiniPython.ExecutionError {
        Intent intent = new Intent();
        // A url without an action defaults to VIEW
        if (args.containsKey("url") && !args.containsKey("action")) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        for (Map.Entry<String, ?> e : args.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (key.equals("url")) {
                intent.setData(Uri.parse((String) value));
            } else if (key.equals("action")) {
                intent.setAction((String) value);
            } else if (key.equals("type")) {
                intent.setType((String) value);
            } else if (key.equals("category")) {
                intent.addCategory((String) value);
            } else if (key.equals("component")) {
                String v = (String) value;
                // "pkg/cls" names the component directly. A bare package name is resolved to that
                // package's launcher activity.
                if (v.contains("/")) {
                    intent.setComponent(ComponentName.unflattenFromString(v));
                } else {
                    // Choose a launch component
                    Intent tmp = new Intent(Intent.ACTION_MAIN);
                    tmp.addCategory(Intent.CATEGORY_LAUNCHER);
                    boolean set = false;
                    for (ResolveInfo ri : mPackageManager.queryIntentActivities(tmp, 0)) {
                        if (ri.activityInfo.packageName.equals(v)) {
                            intent.setClassName(v, ri.activityInfo.name);
                            set = true;
                            break;
                        }
                    }
                    if (!set) {
                        mMiniPython.signalError("ValueError", "Cannot find launch class for " + v);
                    }
                }
            } else if (key.equals("class")) {
                // "class" names a class within the host application.
                intent.setClassName(mApp, (String) value);
            } else if (value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else {
                mMiniPython.signalError("ValueError", "Can't make intent extra key " + key +
                        " value type " + MiniPython.toPyTypeString(value) + " in dict " +
                        MiniPython.toPyString(args));
            }
        }

        return intent;
    }

    static void monitorAppVisibility() {
        if (mAppVisible != Visibility.Visible) {
            // After onPauseActivity the app stays in Transition, which counts as visible. It keeps
            // that state until either an onResumeActivity arrives or VISIBILITY_TRANSITION_MONITOR
            // ms pass. With the defaults the state is polled every 100 ms for up to 1000 ms.
            if (android.os.SystemClock.uptimeMillis() - mVisibilityTransitionStart >
                    VISIBILITY_TRANSITION_MONITOR) {
                // No activity resumed within the transition time, so the app is invisible
                mAppVisible = Visibility.Invisible;
                queueMessage(Message.AppStateChange, 0);
            } else {
                queueMessage(Message.MonitorVisibility, MONITOR_INTERVAL);
            }
        }
    }

    static void monitorAudioState() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            // Polling continues only while the clip plays. A call or a change of audio mode ends
            // it with a state check, which stops the clip.
            if (isAudioIdle()) {
                queueMessage(Message.MonitorAudioState, MONITOR_INTERVAL);
            } else {
                queueMessage(Message.AppStateChange, 0);
            }
        }
    }

    static void onAppStateChange() {
        boolean state = isAppActive();
        // Only transitions act here, so repeated checks with an unchanged state do nothing.
        if (state != mLastStateReport) {
            mLastStateReport = state;
            if (state) {
                mCurrentInteractivityStart = SystemClock.uptimeMillis();
                // Requeue the session messages held back while inactive; script timers from an
                // earlier script load are dropped
                try {
                    // The loop ends only when pop throws EmptyStackException. It relies on
                    // isAppActive staying true, so that queueSessionMessage sends to the handler
                    // rather than pushing back onto this stack.
                    while (true) {
                        android.os.Message msg = mSessionMessages.pop();
                        // Messages other than OnPyTimer are always requeued. A timer is requeued
                        // only if it belongs to the current script load.
                        if (msg.what != Message.OnPyTimer.ordinal() || msg.arg2 == mMiniPythonEpoch) {
                            // The remaining delay may be zero or negative when the due second has
                            // already passed while inactive. Handler treats a negative delay as
                            // zero, so such messages run at once.
                            queueSessionMessage(Message.values()[msg.what], 1000 * (msg
                                    .arg1 - sessionLength()), msg.obj);
                        }
                    }
                } catch (EmptyStackException e) {
                }
            } else {
                // Session time is closed off before playback stops, so sessionLength stays fixed
                // while inactive.
                mAccumulatedSessionTime += android.os.SystemClock.uptimeMillis() -
                        mCurrentInteractivityStart;
                mCurrentInteractivityStart = 0;
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                    HostAudioTracker.restoreVolumes();
                    try {
                        mMiniPython.callMethod("on_audio_aborted", mCurrentAudio);
                    } catch (MiniPython.ExecutionError e) {
                    }
                    // If audio is still idle, the app went inactive through visibility. Otherwise
                    // a call or the audio mode caused it.
                    Analytics.reportAudioAbort(isAudioIdle() ? "adabortedvisibility" :
                            "adabortedaudiomode");
                }
                if (mGestures != null) {
                    mGestures.stop();
                }
                if (mVibrator != null) {
                    try {
                        mVibrator.cancel();
                    } catch (SecurityException e) {
                    }
                }
            }
            queueMessage(Message.ReportState, 0);
        }
    }

    static void onAudioComplete() {
        int newVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (newVolume != mOriginalVolume) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: volume 10 at start, 7 now, maximum 15 gives -20.
            Analytics.reportVolumeChange(100 * (newVolume - mOriginalVolume) / maxVolume);
        }
        HostAudioTracker.restoreVolumes();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        try {
            mMiniPython.callMethod("on_audio_end", mCurrentAudio);
        } catch (MiniPython.ExecutionError e) {
        } catch (Exception e) {
            reportException(e);
        }
    }

    public static void onPauseActivity(Activity activity) {
        mCurrentActivity = null;
        // Transition counts as visible until monitorAppVisibility times it out, so switching
        // between the app's own activities does not end the session.
        mAppVisible = Visibility.Transition;
        mVisibilityTransitionStart = android.os.SystemClock.uptimeMillis();
        queueMessage(Message.MonitorVisibility, MONITOR_INTERVAL);
    }

    static void onReportLargestShake(int force) {
        Analytics.reportLargestShake(force);
    }

    public static void onResumeActivity(Activity activity) {
        mAppVisible = Visibility.Visible;
        mCurrentActivity = activity;
        queueMessage(Message.AppStateChange, 0);
    }

    static void onShake(int strength) {
        // A shake while inactive is not delivered. It only triggers a state check.
        if (!isAppActive()) {
            queueMessage(Message.AppStateChange, 0);
        } else {
            queueMessage(Message.OnShake, 0, strength);
        }
    }

    /**
     * Tell the library whether it may start network operations.  Before initialisation the
     * setting is stored directly; afterwards it is passed on as a "permitNetworking" control
     * message.
     *
     * @param permit If true, allows network operations.  If false, prevents more network activity.
     */
    public static void permitNetworking(boolean permit) {
        // Before init the value is stored directly. Afterwards it goes through the worker, which
        // also restarts updates when networking is turned back on.
        if (mHandler == null) {
            // Not yet initialized; save for later
            mNetworkingPermitted = permit;
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("permit", permit);
            control("permitNetworking", params);
        }
    }

    /**
     * Play script-provided audio, given by 'directurl', a downloaded 'url' or an asset 'file'.
     * With 'prepare_only' the audio is only prepared.
     *
     * @param args A map of arguments.
     * @return A map with the duration in milliseconds and, if prepared now, the prepare time;
     * null if the app isn't active.
     */
    static Map playAudio(Map<String, Object> args) throws IOException {
        long startTime = android.os.SystemClock.uptimeMillis();
        int duration = 0;
        String filename = null;
        mCurrentAudio = null;
        Map result = null;
        // The method returns null when the app is inactive, and playback does not start.
        if (!isAppActive()) {
            LogDebug("Can't play audio as app isn't active");
        } else {
            long prepareEnded = -1;
            boolean prepareOnly = args.containsKey("prepare_only") && (Boolean) args.get
                    ("prepare_only");
            try {
                // The player is kept prepared when the same source is asked for again
                boolean samePlayback = false;
                // The player is reused unprepared only when the key used last time (directurl, url
                // or file) is in args with an equal value. Example: prepare_only with {"url": u},
                // then a play with the same u starts without preparing again.
                if (mPlayer == null) {
                    mPlayer = new MediaPlayer();
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else if (lastPlayAudioKey != null && args.containsKey(lastPlayAudioKey)
                        && lastPlayAudioValue.equals(args.get(lastPlayAudioKey))) {
                    samePlayback = true;
                } else {
                    mPlayer.reset();
                }
                if (!samePlayback) {
                    if (playaudio_inputfile != null) {
                        playaudio_inputfile.close();
                    }
                    if (playaudio_inputafd != null) {
                        playaudio_inputafd.close();
                    }
                }
                FileDescriptor inputfile = null;
                long inputfile_offset = 0, inputfile_length = 0;
                String inputpath = null;
                if (args.containsKey("directurl")) {
                    inputpath = (String) args.get("directurl");
                    lastPlayAudioKey = "directurl";
                    lastPlayAudioValue = inputpath;
                    filename = Uri.parse(inputpath).getLastPathSegment();
                    if (!samePlayback && inputpath.startsWith("file://")) {
                        playaudio_inputfile = new RandomAccessFile(inputpath.substring(7), "r");
                        inputfile = playaudio_inputfile.getFD();
                        inputfile_length = playaudio_inputfile.length();
                        inputpath = null; // Don't pass file URLs to setDataSource
                    }
                } else if (args.containsKey("url")) {
                    String urlstr = (String) args.get("url");
                    filename = Uri.parse(urlstr).getLastPathSegment();
                    if (!samePlayback) {
                        lastPlayAudioKey = "url";
                        lastPlayAudioValue = urlstr;
                        playaudio_inputfile = new RandomAccessFile(urlToFile(urlstr), "r");
                        inputfile = playaudio_inputfile.getFD();
                        inputfile_length = playaudio_inputfile.length();
                    }
                } else {
                    // Audio packaged as an asset
                    String basename = (String) args.get("file");
                    filename = basename;
                    if (!samePlayback) {
                        lastPlayAudioKey = "file";
                        lastPlayAudioValue = basename;
                        // openFd works only for assets stored uncompressed in the package.
                        playaudio_inputafd = mApp.getAssets().openFd("brirevex/" + basename);
                        inputfile = playaudio_inputafd.getFileDescriptor();
                        inputfile_offset = playaudio_inputafd.getStartOffset();
                        inputfile_length = playaudio_inputafd.getLength();
                    }
                }

                if (!samePlayback) {
                    try {
                        if (inputpath != null) {
                            mPlayer.setDataSource(inputpath);
                        } else {
                            // MediaPlayer keeps its own copy of the descriptor once setDataSource
                            // returns. That is why the finally block can close the files right
                            // after a full play.
                            mPlayer.setDataSource(inputfile, inputfile_offset, inputfile_length);
                        }
                        mPlayer.prepare();
                        prepareEnded = android.os.SystemClock.uptimeMillis() - startTime;
                    } catch (Exception e) {
                        if (playaudio_inputfile != null) {
                            // After a failed prepare the cached download is deleted, so a corrupt
                            // file is fetched again instead of failing on every play.
                            File urlFile = urlToFile((String) lastPlayAudioValue);
                            urlFile.delete();
                        }
                        throw e;
                    }
                }
                duration = mPlayer.getDuration();
                // A duration of 0 is kept to mean failure below. A prepared clip with unknown
                // length is reported as 1 ms.
                if (duration < 1)
                    duration = 1;
                if (!prepareOnly) {
                    HostAudioTracker.reduceVolumes(args.containsKey("loweredvolume") ? (Integer) args.get("loweredvolume") : LOWERED_VOLUME);
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer p) {
                            queueMessage(Message.OnAudioComplete, 0);
                        }
                    });
                    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Analytics.reportMediaError(mCurrentAudio, mBCHandler.mediaError
                                    (what), mBCHandler.mediaError(extra));
                            // Returning false makes MediaPlayer also call the completion listener,
                            // so OnAudioComplete still restores volumes and releases the player
                            // after an error.
                            return false;
                        }
                    });
                    mPlayer.start();
                    monitorAudioState();
                    mMiniPython.callMethod("on_audio_start", filename);
                }
            } catch (Exception e) {
                reportException(e);
                duration = 0;
            } finally {
                // With prepare_only the descriptors stay open, because the prepared player may
                // still need them when the same source is played next.
                if (!prepareOnly) {
                    if (playaudio_inputfile != null) {
                        playaudio_inputfile.close();
                    }
                    if (playaudio_inputafd != null) {
                        playaudio_inputafd.close();
                    }
                    mCurrentAudio = filename;
                }
            }

            if (duration != 0 && !prepareOnly) {
                mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Analytics.reportAudioStart(duration, filename, prepareEnded);
            }

            result = new HashMap<String, Object>();
            result.put("duration", duration);
            // prepare_time_ms is present only when this call prepared the player. It counts from
            // the start of the call, so it includes opening the file.
            if (prepareEnded >= 0) {
                result.put("prepare_time_ms", prepareEnded);
            }
        }
        return result;
    }

    static void queueMessage(Message m, int milliseconds) {
        if (mHandler != null) {
            // This is a no-op before the worker has created mHandler, so early messages are lost.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(m.ordinal()), milliseconds);
        }
    }

    // Same as above, but with custom payload and the current script epoch.
    // For messages timed by session length, see queueSessionMessage()
    static void queueMessage(Message m, int milliseconds, Object payload) {
        if (mHandler != null) {
            android.os.Message msg = mHandler.obtainMessage(m.ordinal());
            msg.obj = payload;
            msg.arg2 = mMiniPythonEpoch;
            if (!mHandler.sendMessageDelayed(msg, milliseconds)) {
                LogDebug("queueMessage/sendMessage returned false");
            }
        }
    }

    // Delays count only active session time: while the app is inactive the message is held
    // back and requeued when it becomes active again
    static void queueSessionMessage(Message m, int milliseconds) {
        queueSessionMessage(m, milliseconds, null);
    }

    // Same as above, but with custom payload.
    static void queueSessionMessage(Message m, int milliseconds, Object payload) {
        if (mHandler != null) {
            android.os.Message msg = mHandler.obtainMessage(m.ordinal());
            msg.obj = payload;
            // arg1 holds the session second at which the message is due, not a delay. Example:
            // queued at session second 40 with 30000 ms gives arg1 = 70. Sub-second parts are
            // dropped, so 1500 ms adds only 1.
            msg.arg1 = sessionLength() + (milliseconds / 1000);
            msg.arg2 = mMiniPythonEpoch;

            // While the app is inactive the message goes onto mSessionMessages instead of the
            // queue. onAppStateChange requeues it with whatever part of its delay is left once the
            // app becomes active again.
            if (isAppActive()) {
                mHandler.sendMessageDelayed(msg, milliseconds);
            } else {
                mSessionMessages.push(msg);
            }
        }
    }

    private static void registerFormatListener() {
        registerListener(new EventListener() {
            @Override
            public Object onEvent(String event, Map<?, ?> arguments) {
                if (event.equals("interstitial")) {
                    // The arguments must hold a Boolean "available".
                    if ((Boolean) arguments.get("available")) {
                        mAdFormatsAvailable.add("interstitial");
                    } else {
                        mAdFormatsAvailable.remove("interstitial");
                    }
                }
                if (event.equals("interstitial_start")) {
                    // Starting an interstitial uses it up until an "interstitial" event marks one
                    // available again.
                    mAdFormatsAvailable.remove("interstitial");
                }
                if (event.equals("banner")) {
                    if ((Boolean) arguments.get("available")) {
                        mAdFormatsAvailable.add((String) arguments.get("format"));
                    } else {
                        mAdFormatsAvailable.remove((String) arguments.get("format"));
                    }
                }
                LogDebug("AdFormatsAvailable %s", mAdFormatsAvailable);
                return null;
            }
        });
    }

    public static void registerListener(EventListener listener) {
        synchronized (mEventListeners) {
            mEventListeners.add(listener);
        }
    }

    public static void registerListener(EventListenerJSON listener) {
        synchronized (mEventListeners) {
            mEventListeners.add(listener);
        }
    }

    public static boolean removeListener(Object listener) {
        synchronized (mEventListeners) {
            return mEventListeners.remove(listener);
        }
    }

    static void reportException(Throwable e) {
        Log.e(LOGTAG, "Exception", e);
        Analytics.reportException(e);
    }

    // Active session time in seconds
    static int sessionLength() {
        long sec = mAccumulatedSessionTime;
        if (mCurrentInteractivityStart != 0) {
            sec += android.os.SystemClock.uptimeMillis() - mCurrentInteractivityStart;
        }
        // Example: 65400 ms accumulated plus 2000 ms in the current active stretch gives 67 s. The
        // division truncates.
        return (int) (sec / 1000);
    }

    static void setJsonUpdateTimestamp(String filename, int timestamp) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(substitutions(JSON_UPDATE_PREFS_KEY, filename), timestamp);
        // A timestamp of 0 makes shouldStart true and getEtag null at the next check.
        mBrirevexModule.set_persistent_values(values);
    }

    static boolean shouldDownloadNow() {
        boolean result = false;
        if (mNetworkingPermitted && isAppActive()) {
            Map<String, ?> cinfo = getConnectivityInfo();
            // The && order matters here. "available" and "roaming" are present only when
            // "active_network_info" is true, and unboxing an absent value would throw.
            result = (Boolean) cinfo.get("active_network_info") && (Boolean) cinfo.get("available") && !((Boolean) cinfo.get("roaming"));
        }
        return result;
    }

    /**
     * Stop the currently playing audio clip, if any.
     *
     * @return true if audio was playing
     */
    static boolean stopAudio(boolean notify) {
        boolean result = false;
        try {
            if (mPlayer != null) {
                // An abort is reported only if the clip was still playing. The script is told only
                // when notify is set.
                result = mPlayer.isPlaying();
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                HostAudioTracker.restoreVolumes();
                if (result) {
                    Analytics.reportAudioAbort("adabortedaudiostopped");
                    if (notify && mMiniPython != null) {
                        try {
                            mMiniPython.callMethod("on_audio_aborted", mCurrentAudio);
                        } catch (MiniPython.ExecutionError e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
        return result;
    }

    static String substitutions(String pattern, String filename) {
        // The replacement is built once, from the SALMIAKKI_ID set at first use. Example: id abc
        // gives "{abc}/". Later changes to the id are not picked up.
        if (USING_KIUAS && KIUAS_REPLACEMENT.length() == 0) {
            KIUAS_REPLACEMENT = "{" + Analytics.SALMIAKKI_ID + "}/";
        }
        // Example: JSON_UPDATE_PREFS_KEY with "config.json" gives
        // "brirevex.config.json.lastcheck".
        return pattern.replace("%(filename)", filename).replace("%(package)", mPackageName)
                .replace("%(kiuas)", KIUAS_REPLACEMENT);
    }

    // Scales a time in seconds by TIME_ACCEL percent; a positive time never becomes zero
    static int timeTransform(int seconds) {
        if (TIME_ACCEL != 100) {
            // Example: 197 s at TIME_ACCEL 50 gives 98. 1 s at 10 gives 0, which is raised to 1. 0
            // s stays 0.
            int accel = (seconds * TIME_ACCEL) / 100;
            if (accel < 1 && seconds >= 1) {
                accel = 1;
            }
            return accel;
        }
        return seconds;
    }

    static String KIUAS_REPLACEMENT = "";

    // Cache file for a URL: "url|path" names the file, otherwise the SHA-1 of the URL is used
    static File urlToFile(String url) {
        File result;
        if (url.contains("|")) {
            String[] urlAndPath = url.split("\\|");
            // "url|" splits to a single element, so it falls through to the hashed name below.
            if (urlAndPath.length > 1) {
                result = new File(mDataDirectory, urlAndPath[1]);
                // A path part such as "../x" can resolve outside mDataDirectory. It is then mapped
                // to a path that never exists, so isFile() is false and nothing is written there.
                if (!isInsideDirectory(mDataDirectory, result)) {
                    return new File("/no/such/file/or/directory");
                }
                result.getParentFile().mkdirs();
                return result;
            }
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] digest = sha1.digest(url.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            // Bytes widen to int with sign extension, so & 0xFF is needed. Without it, byte 0xA3
            // would print as ffffffa3 instead of a3.
            for (int i : digest) {
                hex.append(String.format("%02x", i & 0xFF));
            }
            result = new File(mDataDirectory, hex.toString());
        } catch (Exception e) {
            result = new File("/no/such/file/or/directory");
        }
        return result;
    }

    private static boolean isInsideDirectory(File base, File file) {
        try {
            // The trailing separator stops a sibling such as ".../brirevex2" from matching
            // ".../brirevex". Canonical paths resolve ".." and symbolic links. The base directory
            // itself is never counted as inside.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    static class BrirevexModule {

        HashMap persistent_values;

        private File getPersistentValuesFile() {
            // Values are kept in the app's private directory, apart from the cache directory used
            // for downloads.
            return new File(mApp.getDir("brirevex", Context.MODE_PRIVATE), "persistent_values.json");
        }

        private synchronized void loadPersistentValues() {
            try {
                // A missing or unreadable file gives an empty map.
                this.persistent_values = (HashMap) Util.jsonToJavaFixup(new JSONObject(Util.inputStreamToString(new FileInputStream(getPersistentValuesFile()))));
            } catch (Exception e) {
                this.persistent_values = new HashMap<String, Object>();
            }
        }

        public Map _get_platform() {
            Map<String, Object> res = new HashMap<String, Object>();
            res.put("os", "android");
            return res;
        }

        Map _package_info(String packageName) {
            HashMap<String, Object> result = new HashMap<String, Object>();
            try {
                PackageInfo pi = mPackageManager.getPackageInfo(packageName, 0);
                result.put("versionCode", pi.versionCode);
                result.put("versionName", pi.versionName);
                try {
                    // The fields are read by reflection and turned into whole seconds.
                    result.put("firstInstallTime", (int) (pi.getClass().getField("firstInstallTime").getLong(pi) / 1000L));
                    result.put("lastUpdateTime", (int) (pi.getClass().getField("lastUpdateTime").getLong(pi) / 1000L));
                } catch (NoSuchFieldException e) {
                    // Not available on this platform version
                }
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package gives null. Other failures return the map filled so far.
                result = null;
            } catch (Exception e) {
                LogDebug("getPackageInfo", e);
            }
            return result;
        }

        public Map get_connectivity_info() {
            return getConnectivityInfo();
        }

        public int api_level() {
            return mBCHandler.mAPIlevel;
        }

        public void analytics_event(String event, Map<String, ?> args) {
            Analytics.event(event, args);
        }

        public void analytics_event_always(String event, Map<String, ?> args) {
            Analytics.eventAlways(event, args);
        }

        public int brirevex_version() {
            return 11;
        }

        public void banner_destroy(String bannerId) {
            Banner b = getBanner(bannerId);
            if (b != null) {
                b.destroy();
            }
        }

        public boolean banner_show_adid(String bannerId, String campaignId) {
            Banner b = getBanner(bannerId);
            return ((b != null) ? b.showAdid(campaignId) : false);
        }

        /**
         * Report the current carrier, if available.
         * @return name of carrier in lowercase, or null if unknown
         */
        public String carrier() {
            try {
                TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String name = tm.getNetworkOperatorName();
                    if (name != null && name.length() > 0) {
                        return name.toLowerCase(Locale.US);
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Report the class name of the current activity.
         * @return Class name, or null if no activity is resumed
         */
        public String current_activity() {
            Activity activity = mCurrentActivity;
            return activity == null ? null : activity.getClass().getName();
        }

        /**
         * Reports the current device id.  Not implemented; always returns an empty map.
         *
         * @return An empty map
         */
        public Map device_id() {
            Map result = new HashMap();
            return result;
        }

        /**
         * Report the current UTC time as a POSIX epoch.
         * @return Seconds since 1.1.1970 UTC
         */
        public int epoch() {
            return (int) (System.currentTimeMillis() / 1000);
        }

        /**
         * Finish the current Activity, if any.
         */
        public void finish_current_activity() {
            Activity activity = mCurrentActivity;
            if (activity != null) {
                activity.finish();
            }
        }

        public String get_api_token() {
            if (Agar.USING_KIUAS) {
                return Analytics.SALMIAKKI_ID;
            } else {
                return null;
            }
        }

        public Map get_config_extra() {
            if (CONFIG_EXTRA != null) {
                // The shared map itself is returned, so a change by the script changes
                // CONFIG_EXTRA.
                return CONFIG_EXTRA;
            } else {
                return new HashMap();
            }
        }

        public float get_dip_to_pixel_multiplier() {
            // Example: density 1.5 gives 15000 / 10000 = 1.5 pixels per dip.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10000,
                    mApp.getResources().getDisplayMetrics()) / 10000;
        }

        public String get_distinct_id() {
            return Analytics.distinctId();
        }

        public int get_distinct_id_bucket() {
            return Analytics.distinctIdAsInteger();
        }

        /**
         * Report make and model of current system.
         * @return Brand and model, separated by a space.
         */
        public String get_model() {
            return Build.BRAND + " " + Build.MODEL;
        }

        public Map get_package_info(String pkgName) {
            return _package_info(pkgName);
        }

        public synchronized Object get_persistent_value(String key, Object _default) {
            if (persistent_values == null) {
                loadPersistentValues();
            }
            if (persistent_values.containsKey(key)) {
                return persistent_values.get(key);
            } else {
                return _default;
            }
        }

        public Map get_playback_json() {
            if (mPlaybackJson == null) {
                File playbackJsonFile = new File(mDataDirectory, "playback.json");
                if (playbackJsonFile.isFile()) {
                    try {
                        // A parse failure leaves an empty map, which stays cached until a new
                        // playback download clears it.
                        mPlaybackJson = (Map) Util.jsonToJavaFixup(new JSONObject(Util.inputStreamToString(new FileInputStream(playbackJsonFile))));
                    } catch (Exception e) {
                        reportException(e);
                    }
                }
                if (mPlaybackJson == null) {
                    mPlaybackJson = new HashMap<String, Object>();
                }
            }
            return mPlaybackJson;
        }

        public String get_sdk_version() {
            return getSdkVersion();
        }

        public Object get_sharedprefs(String key, Object _default) {
            return get_persistent_value(key, _default);
        }

        /**
         * Return the live wallpaper component info.
         *
         * @return HashMap containing 'package' and 'class' keys; may be null if not set
         */
        public Map get_wallpaper() {
            if (null == mWallpaperManager) {
                return null;
            }
            // There is no info unless a live wallpaper is set, and then null is returned.
            WallpaperInfo wi = mWallpaperManager.getWallpaperInfo();
            if (null == wi) {
                return null;
            }
            ComponentName component = wi.getComponent();
            if (null == component) {
                return null;
            }
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("package", component.getPackageName());
            result.put("class", component.getClassName());
            return result;
        }

        public boolean is_connected() {
            // This is true only when a download may start: networking permitted, app active,
            // network available and not roaming.
            return shouldDownloadNow();
        }

        public boolean is_downloaded(String url) {
            return urlToFile(url).isFile();
        }

        public boolean is_headset_connected() {
            return mBCHandler.AM_isWiredHeadsetOn(mAudioManager);
        }

        public boolean is_local(String filename) {
            final String assets_dir = "brirevex";
            boolean res = false;

            try {
                // Only exact names directly under the brirevex asset folder match.
                String files[] = mApp.getAssets().list(assets_dir);
                for (String f : files) {
                    if (filename.equals(f)) {
                        res = true;
                        break;
                    }
                }
            } catch (IOException e) {
            }

            return res;
        }

        public boolean is_package_installed(String pkgName) {
            boolean result;
            try {
                mPackageManager.getPackageInfo(pkgName, 0);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                result = false;
            }
            return result;
        }

        public synchronized Boolean is_persistent_value_set(String key) {
            if (persistent_values == null) {
                loadPersistentValues();
            }
            return persistent_values.containsKey(key);
        }

        public Boolean is_sharedprefs_set(String key) {
            return is_persistent_value_set(key);
        }

        public boolean java_event(final String event, Map arguments) {
            boolean hasSent = false;
            final Map v;
            if (arguments == null) {
                v = new HashMap();
            } else {
                v = arguments;
            }

            // Delivers script events to the registered Java listeners
            synchronized (mEventListeners) {
                Object jsonArgs = null;
                boolean is_ad_embed = event.startsWith("Ads.");
                // The "interstitial" id is handled like an event without a banner id, so it
                // reaches the listeners below.
                if (v.containsKey("$bannerid") && !v.get("$bannerid").equals("interstitial")) {
                    // Banner events go only to their banner, as JSON.
                    jsonArgs = Util.javaToJSONFixup(v);
                    Banner banner = getBanner((String) v.get("$bannerid"));
                    if (banner != null) {
                        banner.onEvent(event, (JSONObject) jsonArgs);
                    }
                    // A banner event with no registered banner returns false.
                    hasSent = (banner != null);
                } else {
                    for (Object l : mEventListeners) {
                        // Events starting with "Ads." go only to Interstitial listeners.
                        if (is_ad_embed && !(l instanceof Interstitial)) {
                            continue;
                        }
                        if (l instanceof EventListener) {
                            ((EventListener) l).onEvent(event, v);
                            hasSent = true;
                        } else if (l instanceof EventListenerJSON) {
                            // The JSON form is built once, on first need, and shared by all JSON
                            // listeners.
                            if (jsonArgs == null) {
                                jsonArgs = Util.javaToJSONFixup(v);
                            }
                            ((EventListenerJSON) l).onEvent(event, (JSONObject) jsonArgs);
                            hasSent = true;
                        } else {
                            reportException(new Exception(String.format("%s is not a valid " +
                                    "listener", l)));
                        }

                    }
                }
            }
            return hasSent;
        }

        public int load_count() {
            return mMiniPythonEpoch;
        }

        /**
         * Return the locale string in ISO-3 language-country order
         * @return Locale code, or zzz-zzz if none available.
         */
        public String locale() {
            return getLocale();
        }

        public List<Integer> localtime() {
            Calendar c = Calendar.getInstance();
            // The month is 1..12, and the last value is the day of the week, 1 for Sunday through
            // 7 for Saturday.
            return Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar
                    .DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get
                    (Calendar.SECOND), c.get(Calendar.DAY_OF_WEEK));
        }

        public Intent make_intent(Map args) throws MiniPython.ExecutionError {
            return Agar.makeIntent(args);
        }

        public Map package_info() {
            return _package_info(mPackageName);
        }

        /**
         * Fetch the package name for the current host project.
         * @return Package as a string.
         */
        public String package_name() {
            return mPackageName;
        }

        public Map play_audio(Map<String, Object> args) throws IOException {
            return Agar.playAudio(args);
        }

        public Object random_choice(List v) {
            // An empty list throws, since nextInt(0) is illegal.
            return v.get(mRandom.nextInt(v.size()));
        }

        public int random_int(int max) {
            // max must be positive. The result is in 0..max-1.
            return mRandom.nextInt(max);
        }

        public void random_shuffle(List v) {
            // The shuffle uses the default random source, not mRandom.
            Collections.shuffle(v);
        }

        public List<Integer> screen_dimensions() {
            WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
            if (null != wm) {
                return java.util.Arrays.asList(wm.getDefaultDisplay().getWidth(), wm
                        .getDefaultDisplay().getHeight());
            } else {
                return null;
            }
        }

        /**
         * Return the number of pixels available on the screen of the current system.
         * @return Pixels, or zero if not known.
         */
        public int screen_pixels() {
            int result = 0;
            WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
            if (null != wm) {
                result = wm.getDefaultDisplay().getWidth() * wm.getDefaultDisplay().getHeight();
            }
            return result;
        }

        public int session_length() {
            return sessionLength();
        }

        public void set_analytics_campaign(String name) {
            mCurrentCampaign = name;
        }

        public synchronized void set_persistent_values(Map<String, Object> values) {
            if (persistent_values == null) {
                loadPersistentValues();
            }
            persistent_values.putAll(values);
            try {
                JSONObject o = (JSONObject) Util.javaToJSONFixup(persistent_values);
                // The file is written to a temp file and then renamed, so an interrupted write
                // leaves the previous file in place.
                File tmpFile = new File(getPersistentValuesFile().getAbsolutePath() + ".tmp");
                tmpFile.getParentFile().mkdirs();
                FileWriter fw = new FileWriter(tmpFile);
                try {
                    fw.write(o.toString());
                } finally {
                    fw.close();
                }
                tmpFile.renameTo(getPersistentValuesFile());
            } catch (Exception e) {
                reportException(e);
            }
        }

        public void set_shake(boolean state) {
            if (state) {
                // One Gestures instance is created and reused for later starts and stops.
                if (mGestures == null) {
                    mGestures = new Gestures(mApp);
                }
                mGestures.start();
            } else if (mGestures != null) {
                mGestures.stop();
            }
        }

        public void set_sharedprefs(Map<String, Object> values) {
            set_persistent_values(values);
        }

        /**
         * Start a session timer. When it expires, the given Python callback will be called. It
         * only counts time while the application is active.
         * @param seconds Time in seconds, scaled by TIME_ACCEL
         * @param target Callback to invoke
         */
        public void set_timer(int seconds, Object target) {
            queueSessionMessage(Message.OnPyTimer, 1000 * timeTransform(seconds), target);
        }

        /**
         * Block the calling thread.
         *
         * @param milliseconds Time in milliseconds to sleep.
         */
        public void sleep(int milliseconds) {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
            }
        }

        public boolean start_activity(Intent intent) {
            boolean result = false;
            Context context = mApp;
            // Activities outside the host package, or intents without a component, need a new task
            // because they are started from the application context. Host activities start from
            // the resumed activity if there is one.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(mPackageName)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (mCurrentActivity != null) {
                context = mCurrentActivity;
            }
            try {
                context.startActivity(intent);
                result = true;
            } catch (Exception e) {
                // A failure to start is reported and gives false.
                reportException(e);
            }
            return result;
        }

        /**
         * Stop any audio played by the library.
         *
         * @return true if something was playing, otherwise false
         */
        public boolean stop_audio() {
            return Agar.stopAudio(true);
        }

        /**
         * Return the time acceleration factor.
         *
         * @return Percentage of the real durations (1 .. 100).
         * Example: 50 means twice the normal speed.
         */
        public int time_accel() {
            return TIME_ACCEL;
        }

        /**
         * Vibrate the device once with the given pattern.
         *
         * @param times Alternating durations in milliseconds, as in Vibrator.vibrate(long[], int).
         */
        public void vibrate(List<Integer> times) {
            doVibrate(times);
        }

        public int volume() {
            return getVolume();
        }
    }

    static class DownloadControl implements Downloader.Control {
        String filename;

        DownloadControl(String file) {
            filename = file;
        }

        private int getLastCheck() {
            return (Integer) (mBrirevexModule.get_persistent_value(substitutions(JSON_UPDATE_PREFS_KEY, filename), 0));
        }

        private void updateTimestamp() {
            setJsonUpdateTimestamp(filename, (int) (System.currentTimeMillis() / 1000));
        }

        public void complete(String etag) {
            boolean differ;
            String oldETag = getEtag();

            HashMap<String, Object> kvp = new HashMap<String, Object>();
            // The key includes the full URL, and for playback.json that URL carries locale,
            // orientation and resolution. A change in any of them gives a new key with no etag
            // stored, so the next download is unconditional.
            kvp.put("brirevex.etag." + getUrl(), (etag != null) ? etag :
                    "No etag for you!");
            mBrirevexModule.set_persistent_values(kvp);
            updateTimestamp();
            // A missing old or new etag always counts as a change. Only two equal etags skip the
            // reload.
            differ = (oldETag == null || etag == null || !oldETag.equals(etag));

            if (differ) {
                if (isPlayback()) {
                    LogDebug("Reloading new playback");
                    // The cached playback.json is cleared, so get_playback_json reads the new
                    // file.
                    mPlaybackJson = null;
                    queueMessage(Message.UpdatePlayback, 0);
                } else {
                    LogDebug("Reloading new config");
                    // The whole config is reloaded, starting again from the asset.
                    loadConfig();
                }
            }
        }

        /**
         * There was an error in downloading. A "file not found" error still counts as a
         * completed check.
         */
        public void error(Exception error) {
            // A missing file on the server counts as a successful check and waits the full
            // JSON_UPDATE_CHECK. Any other error resets the time to 0, so the next CheckUpdates
            // retries.
            if (error instanceof FileNotFoundException) {
                updateTimestamp();
            } else {
                setJsonUpdateTimestamp(filename, 0);
                Analytics.logDownloadError(getUrl(), error);
            }
        }

        String getEtag() {
            String etag = (String) (mBrirevexModule.get_persistent_value("brirevex.etag." + getUrl(), null));
            // A last-check time of 0 means the check was reset after a bad file or a failed
            // download. Dropping the etag then forces a full download instead of a conditional
            // one.
            if (getLastCheck() == 0) {
                etag = null;
            }
            return etag;
        }

        File getFile() {
            return new File(mDataDirectory, filename);
        }

        int getMaxSize() {
            return JSON_UPDATE_MAX_SIZE;
        }

        String getUrl() {
            String url = substitutions(UPDATE_JSON_URL, filename);
            if (filename.equals("playback.json")) {
                // With no resumed activity the metrics stay zero. The URL then gets "0x0" and no
                // density.
                DisplayMetrics dm = new DisplayMetrics();
                Configuration c = mApp.getResources().getConfiguration();
                Activity a = mCurrentActivity;
                if (a != null) {
                    a.getWindowManager().getDefaultDisplay().getMetrics(dm);
                }
                String dim = null;
                if (dm != null) {
                    // Example: density 1.5 gives 240, "hdpi". Densities between buckets, such as
                    // 2.625 (420), add no density parameter.
                    int dpi = (int) (dm.density * 160);
                    switch (dpi) {
                        case 120:
                            dim = "ldpi";
                            break;
                        case 160:
                            dim = "mdpi";
                            break;
                        case 240:
                            dim = "hdpi";
                            break;
                        case 320:
                            dim = "xdpi";
                            break;
                        case 480:
                            dim = "xxdpi";
                            break;
                        case 640:
                            dim = "xxxdpi";
                            break;
                    }
                }
                Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("locale", getLocale())
                        .appendQueryParameter("distinct_id", Analytics.distinctId())
                        .appendQueryParameter("orientation", (c.orientation == Configuration
                                .ORIENTATION_PORTRAIT) ? "portrait" : "landscape")
                        .appendQueryParameter("resolution", String.format("%dx%d", dm.widthPixels,
                                dm.heightPixels)).build();
                if (dim != null) {
                    uri = uri.buildUpon().appendQueryParameter("density", dim).build();
                }
                url = uri.toString();
            }
            return url;
        }

        boolean isPlayback() {
            // This matches both playback.jmp and playback.json.
            return filename.startsWith("playback.");
        }

        public boolean shouldStart() {
            // Each file is fetched at most once per JSON_UPDATE_CHECK seconds after scaling.
            // Example: 86400 s with TIME_ACCEL 1 becomes 864 s.
            return TESTDRIVER_IN_USE || (getLastCheck() + timeTransform(JSON_UPDATE_CHECK) <
                    System.currentTimeMillis() / 1000);
        }
    }
}
