package com.brirevex.agar;

import static com.pelranor.tvconnector.sdk.ui.TvTestSupport.waitFor;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.pelranor.stubs.StandInServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Agar keeps its state in statics, and Robolectric gives every test a new application: each test
 * starts Agar afresh on its own application, with a listener that records the script's events.
 */
class AgarTestSupport {
    static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    static final EventListener recorder = new EventListener() {
        @Override
        public Object onEvent(String name, Map<?, ?> args) {
            events.add(name + " " + new TreeMap<Object, Object>(args));
            return null;
        }
    };

    static String firstEvent;

    /**
     * Quits the previous worker's looper and waits up to 5 seconds for its thread, so an old
     * worker does not run against the statics reset below. After the wait the reset goes ahead
     * even if the thread is still alive.
     */
    static Application restart() throws Exception {
        if (Agar.mHandler != null) {
            Agar.mHandler.getLooper().quit();
            Agar.looperThread.join(5000);
        }
        Agar.mApp = null;
        Agar.mHandler = null;
        Agar.mMiniPython = null;
        Agar.mMiniPythonEpoch = 0;
        Agar.mPlaybackJson = null;
        Agar.mGestures = null;
        Agar.mPlayer = null;
        Agar.mCurrentActivity = null;
        Agar.mSavedControlMessages = null;
        Agar.mActiveCount = 0;
        Agar.mAppVisible = Agar.Visibility.Invisible;
        Agar.mLastStateReport = false;
        Agar.mAccumulatedSessionTime = 0;
        Agar.mCurrentInteractivityStart = 0;
        Agar.mNetworkingPermitted = true;
        Agar.mSessionMessages.clear();
        Agar.mEventListeners.clear();
        Agar.mAdFormatsAvailable.clear();
        events.clear();
        // The recorder is registered after the listener list is cleared and before init, so the
        // events init raises are captured.
        Agar.registerListener(recorder);
        // Without the update server, no update check reloads the script in the middle of a test
        StandInServer.stopShared();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric may hand the next application the same folders
        delete(new File(app.getCacheDir(), "brirevex"));
        delete(app.getDir("brirevex", 0));
        app.deleteDatabase("brirevex.1.db");
        Agar.init(app);
        // on_start reports the interstitial; a message handled after it means the worker is looping
        firstEvent = next();
        // Agar.mHandler runs messages in order, so once this posted runnable has run, everything
        // queued before it has been handled.
        final boolean[] looping = {false};
        Agar.mHandler.post(() -> looping[0] = true);
        waitFor(() -> looping[0]);
        return app;
    }

    /**
     * Deletes recursively, children first. listFiles gives null for a plain file or a missing
     * path, which ends the recursion; failed deletes are ignored.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Returns null, rather than throwing, when no event arrives within 10 seconds.
     */
    static String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    /** Puts ad1 (interstitial and banner320x50) in the data folder as if downloaded. */
    static void putAd() throws Exception {
        write(new File(Agar.mDataDirectory, "playback.json"), "{'ads': [{'id': 'ad1', 'base': 'http://localhost:8765/ads/ad1/',"
                + " 'files': ['index.html'], 'formats': ['interstitial', 'banner320x50']}]}");
        write(new File(Agar.mDataDirectory, "ad1/index.html"), "<html></html>");
        // Drops the playback data Agar holds, so the file just written is what it reads next.
        Agar.mPlaybackJson = null;
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    /** Analytics rows whose JSON contains the text. */
    static int storedEvents(String text) {
        File path = Agar.mApp.getDatabasePath("brirevex.1.db");
        if (!path.isFile()) {
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM event WHERE json_text LIKE ?", new String[]{"%" + text + "%"});
            c.moveToFirst();
            int n = c.getInt(0);
            c.close();
            return n;
        } finally {
            db.close();
        }
    }
}
