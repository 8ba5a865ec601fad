/*
 * Robolectric tests that drive Agar as a host app would: control messages, activity visibility,
 * update checks, analytics, banner and interstitial webviews, host audio, shake sensing, config
 * overrides and internal state. Agar keeps static state, so setUp restarts it through
 * AgarTestSupport before each test. Results come from three places: the script's event reports,
 * which next and nextOf take in order; the requests the shared server records; and files in Agar's
 * data directory. Work on other threads is awaited with waitFor, while main-looper work is
 * advanced by hand because Robolectric's clock doesn't move on its own.
 */
package com.brirevex.agar;

import static com.brirevex.agar.AgarTestSupport.next;
import static com.pelranor.tvconnector.sdk.ui.TvTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import com.pelranor.stubs.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AgarTest {
    /**
     * The Application returned by the restart, used to read started activities and the app's
     * folders.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = AgarTestSupport.restart();
    }

    /**
     * Builds a map from alternating key and value arguments, so map("k", 1) gives {k=1}. An odd
     * count throws on the missing value, and a non-String key fails the cast.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * setup takes a plain Activity through create, start and resume. The wait returns only once
     * Agar has seen it and reports the app active.
     */
    static ActivityController<Activity> resumeActivity() throws Exception {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> Agar.isAppActive());
        return c;
    }

    /** Robolectric's clock stands still: move it past the visibility transition time. */
    static void passTransition() {
        // idleFor moves the clock forward and runs whatever came due, here 100 ms past the
        // transition time so that callbacks timed at exactly that point have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Agar.VISIBILITY_TRANSITION_MONITOR + 100));
    }

    Intent nextStarted() throws Exception {
        // A one-element array lets the lambda store the intent it polled.
        final Intent[] intent = {null};
        // getNextStartedActivity removes the intent it returns, so each call sees a different
        // launch.
        waitFor(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The next recorded event that is the one expected, skipping the script's other reports. */
    static String nextOf(String expected) throws InterruptedException {
        String event;
        // A null from next ends the loop and is returned, so an event that never came shows up as
        // null.
        do {
            event = next();
        } while (event != null && !event.equals(expected));
        return event;
    }

    static Object bridge(WebView webview, String method, Object... args) throws Exception {
        // The object Agar registered on the webview under the JavaScript name _brirevex.
        Object js = shadowOf(webview).getJavascriptInterface("_brirevex");
        for (java.lang.reflect.Method m : js.getClass().getMethods()) {
            // Methods are matched by name and argument count only, so overloads with the same
            // count resolve to whichever one getMethods lists first.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(js, args);
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    @Test
    public void initRunsTheBundledScript() {
        // on_start reached the brirevex module's java_event
        assertEquals("interstitial {available=false}", AgarTestSupport.firstEvent);
        // The script exists and its epoch is still 0, because no update has reloaded it.
        assertTrue(Agar.mMiniPython != null && Agar.mMiniPythonEpoch == 0);
    }

    @Test
    public void controlMessagesReachTheScript() throws Exception {
        // A control payload may be a JSON string or a Map; both reach the script the same way.
        Agar.control("AdClient.banner.init/b1", "{\"format\": \"f1\"}");
        assertEquals("banner {available=false, format=f1}", next());
        Agar.control("AdClient.banner.init/b2", map("format", "f2"));
        assertEquals("banner {available=false, format=f2}", next());

        // acquire and release mark the app active and inactive without any activity.
        Agar.control("active", map("acquire", true));
        waitFor(() -> Agar.isAppActive());
        Agar.control("active", map("release", true));
        waitFor(() -> !Agar.isAppActive());

        Agar.permitNetworking(false);
        waitFor(() -> !Agar.mNetworkingPermitted);
        Agar.permitNetworking(true);
        waitFor(() -> Agar.mNetworkingPermitted);
    }

    @Test
    public void listenersGetScriptEventsAndFormatAvailabilityFollows() throws Exception {
        // The ad is put in place before anything asks for it, so the banner format reports
        // available=true.
        AgarTestSupport.putAd();
        resumeActivity();
        // The listener may run on another thread, which is why the list the test polls is
        // synchronized.
        final List<String> json = Collections.synchronizedList(new ArrayList<String>());
        EventListenerJSON jsonListener = (name, args) -> {
            json.add(name + " " + args.optString("format"));
            return null;
        };
        Agar.registerListener(jsonListener);
        Agar.control("AdClient.banner.init/b1", map("format", "banner320x50"));
        assertEquals("banner {available=true, format=banner320x50}", next());
        // Listeners run in the order they registered: the JSON one last
        waitFor(() -> !json.isEmpty());
        assertTrue(Agar.isAdFormatAvailable("banner320x50"));
        assertEquals("[banner banner320x50]", json.toString());

        // removeListener reports true for a listener it held. json keeps its single entry
        // afterwards, so the removed listener receives none of the later events.
        assertTrue(Agar.removeListener(jsonListener));
        // A null map shows the interstitial: the script reports it available and starts ad1, then
        // the format stops being available.
        Agar.control("show_interstitial", (Map<?, ?>) null);
        assertEquals("interstitial {available=true}", next());
        assertEquals("interstitial_start {adid=ad1}", next());
        waitFor(() -> !Agar.isAdFormatAvailable("interstitial"));
        // Showing the interstitial launches the Interstitial activity.
        assertEquals(Interstitial.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, json.size());
    }

    @Test
    public void visibilityMakesTheAppActiveAndSessionMessagesWaitForIt() throws Exception {
        // After the restart, the app stays inactive until a monitored or plain activity resumes.
        assertFalse(Agar.isAppActive());
        ActivityController<MonitoredActivity> monitored = Robolectric.buildActivity(MonitoredActivity.class).setup();
        waitFor(() -> Agar.isAppActive());
        monitored.pause().stop();
        // Stopping alone isn't enough: the app turns inactive only after the transition time has
        // passed on the looper clock.
        passTransition();
        waitFor(() -> !Agar.isAppActive());

        // Session messages wait while the app is inactive, so after 300 ms this one still hasn't
        // reached the script.
        Agar.queueSessionMessage(Agar.Message.OnEndInterstitial, 0);
        Thread.sleep(300);
        assertFalse(AgarTestSupport.events.contains("interstitial_end {}"));
        // A plain activity is reported through ActivityLifecycle
        resumeActivity();
        // Resuming any activity delivers the held message; nextOf skips whatever the script
        // reported in the meantime.
        assertEquals("interstitial_end {}", nextOf("interstitial_end {}"));
    }

    @Test
    public void updateCheckFetchesWithEtagsAndDownloadsTheAds() throws Exception {
        StandInServer server = StandInServer.shared();
        int epoch = Agar.mMiniPythonEpoch;
        // The first check runs once the app is active
        resumeActivity();
        // The first check downloads ad1 into the data directory and reloads the script, which
        // raises the epoch.
        waitFor(() -> new File(Agar.mDataDirectory, "ad1/index.html").isFile());
        assertTrue(Agar.mMiniPythonEpoch > epoch);
        assertEquals(0, Agar.JSON_UPDATE_CHECK);
        assertTrue(server.requests.contains("GET /updates/config.json -> 200"));

        Thread.sleep(1100);
        epoch = Agar.mMiniPythonEpoch;
        Agar.queueMessage(Agar.Message.CheckUpdates, 0);
        // The second check asks conditionally, so both files come back 304 and the stored
        // playback.jmp stays as it was.
        waitFor(() -> server.requests.contains("GET /updates/playback.jmp -> 304"));
        assertTrue(server.requests.contains("GET /updates/config.json -> 304"));
        assertTrue(new File(Agar.mDataDirectory, "playback.jmp").isFile());
        // This gives any reload time to happen; with nothing new on the server, the epoch must not
        // move.
        Thread.sleep(300);
        assertEquals(epoch, Agar.mMiniPythonEpoch);
    }

    @Test
    public void analyticsEventsAreStoredPostedAndDeleted() throws Exception {
        StandInServer server = StandInServer.shared();
        Analytics.eventAlways("test_event", map("k", 1));
        // The event is stored first; a dispatch then posts it and removes it from storage.
        waitFor(() -> AgarTestSupport.storedEvents("test_event") == 1);
        // dispatchImmediate goes through SlowOperations.call rather than being called straight
        // from the test thread.
        SlowOperations.call(() -> SalmiakkiClient.dispatchImmediate());
        waitFor(() -> AgarTestSupport.storedEvents("test_event") == 0);
        boolean posted = false;
        // The loop runs over a copy, so requests recorded while it runs don't disturb the
        // iteration.
        for (String line : new ArrayList<String>(server.requests)) {
            // The POST line must carry the event name in its JSON and end in status 200.
            posted |= line.startsWith("POST /events ") && line.contains("\"event\":\"test_event\"") && line.endsWith("-> 200");
        }
        assertTrue(posted);
    }

    @Test
    public void bannerShowsTheAdBridgesToTheScriptAndIsDestroyed() throws Exception {
        Activity activity = resumeActivity().get();
        Banner banner = new Banner(activity);
        activity.setContentView(banner);
        // start returns true, and the script reports the format as not yet available, since no ad
        // has been put yet.
        assertTrue(banner.start("banner320x50"));
        assertEquals("banner {available=false, format=banner320x50}", next());
        // start asks for a running banner
        final Object[] desired = {null};
        waitFor(() -> {
            // The saved control messages are read from a copy, because the worker may add to them.
            // The last banner init seen gives desired_state.
            for (Pair<String, Map> control : new ArrayList<Pair<String, Map>>(Agar.mSavedControlMessages)) {
                if (control.first.startsWith("AdClient.banner.init/")) {
                    desired[0] = ((Map) control.second.get("config")).get("desired_state");
                }
            }
            return desired[0] != null;
        });
        assertEquals("Running", desired[0]);
        // An update reloads the script, then its ad downloads: the new script's recheck shows it
        final int epoch = Agar.mMiniPythonEpoch;
        Agar.queueMessage(Agar.Message.UpdatePlayback, 0);
        waitFor(() -> Agar.mMiniPythonEpoch > epoch);
        AgarTestSupport.putAd();
        // recheck is called on Agar's handler thread, and a script error there is rethrown as an
        // AssertionError.
        Agar.mHandler.post(() -> {
            try {
                Agar.mMiniPython.callMethod("recheck");
            } catch (MiniPython.ExecutionError e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("banner {available=true, format=banner320x50}", nextOf("banner {available=true, format=banner320x50}"));
        final WebView webview = banner.webview;
        waitFor(() -> webview.getUrl() != null || shadowOf(webview).getLastLoadedUrl() != null);
        // The banner loads ad1's index.html with its format as a query parameter.
        assertTrue(shadowOf(webview).getLastLoadedUrl().endsWith("/ad1/index.html?format=banner320x50"));

        bridge(webview, "open", "https://ads.example/landing");
        // The bridge's open launches an intent that carries the given URL as its data.
        assertEquals("https://ads.example/landing", nextStarted().getDataString());

        // The ad sizes the banner, then closes it before a resize is shown
        bridge(webview, "setSize", 320, 50);
        // This runs the main-looper work that the first setSize queued, which puts the webview
        // into the banner.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(webview, banner.getChildAt(0));
        bridge(webview, "setSize", 300, 50);
        // The id is kept so the banner can be looked up after closing; getBanner returns null once
        // the close is done.
        String id = banner.myid;
        bridge(webview, "control", "close", null);
        waitFor(() -> Agar.getBanner(id) == null);
        assertNull(banner.webview);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, banner.getChildCount());
        // The pending 300x50 resize never shows: the banner ends up empty and its webview
        // destroyed.
        assertTrue(shadowOf(webview).wasDestroyCalled());
    }

    @Test
    public void interstitialOpensItsAdBridgesAndTellsTheScriptWhenClosed() throws Exception {
        AgarTestSupport.putAd();
        Interstitial none = Robolectric.buildActivity(Interstitial.class).setup().get();
        // Without an adid extra, the Interstitial finishes at once.
        assertTrue(none.isFinishing());

        ActivityController<Interstitial> c = Robolectric.buildActivity(Interstitial.class,
                new Intent(app, Interstitial.class).putExtra("adid", "ad1")).setup();
        WebView webview = c.get().webview;
        assertTrue(shadowOf(webview).getLastLoadedUrl().endsWith("/ad1/index.html?format=interstitial"));
        bridge(webview, "open", "https://ads.example/offer");
        assertEquals("https://ads.example/offer", nextStarted().getDataString());

        c.pause().stop().destroy();
        // Destroying the activity makes the script report interstitial_end.
        assertEquals("interstitial_end {}", nextOf("interstitial_end {}"));
    }

    @Test
    public void scriptAudioLowersAndRestoresTheHostsPlayers() throws Exception {
        MediaPlayer host = new MediaPlayer();
        HostAudioTracker.register(host);
        // Gives the URL a 2000 ms duration and no preparation delay, so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/a.mp3"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        resumeActivity();
        Agar.control("AdClient.play_audio", map("directurl", "http://localhost:8765/a.mp3", "loweredvolume", 30));
        assertEquals("audio {name=a.mp3, state=start}", next());
        // loweredvolume 30 lowers the host player to 0.3 of full volume.
        assertEquals(0.3f, shadowOf(host).getLeftVolume(), 0.001f);

        Agar.control("AdClient.stop_audio", (Map<?, ?>) null);
        assertEquals("audio {name=a.mp3, state=aborted}", next());
        // Stopping the script's audio puts the host player back to full volume.
        assertEquals(1f, shadowOf(host).getLeftVolume(), 0.001f);
    }

    @Test
    public void hostAudioTrackerKeepsEachPlayersVolume() throws Exception {
        // The tracker's lists are static, so they are emptied to start with no tracked players.
        HostAudioTracker.mMediaPlayers.clear();
        HostAudioTracker.mSoundPools.clear();
        HostAudioTracker.mAudioTracks.clear();
        // A source that can't be prepared gives no player, as MediaPlayer.create does
        assertNull(HostAudioTracker.android_media_MediaPlayer_create(app, Uri.parse("file:///no/such.mp3")));
        // The failed create leaves nothing tracked.
        assertTrue(HostAudioTracker.mMediaPlayers.isEmpty());
        MediaPlayer mp = new MediaPlayer();
        HostAudioTracker.register(mp);
        HostAudioTracker.setVolume(mp, 0.5f, 2f);
        // Volumes are clamped to 1, so the right value of 2 is applied as 1 while the left stays
        // 0.5.
        assertEquals(1f, shadowOf(mp).getRightVolume(), 0.001f);
        HostAudioTracker.reduceVolumes(50);
        // reduceVolumes(50) halves the stored volume: 0.5 * 50 / 100 = 0.25.
        assertEquals(0.25f, shadowOf(mp).getLeftVolume(), 0.001f);

        SoundPool sp = new SoundPool.Builder().build();
        HostAudioTracker.register(sp);
        int stream = HostAudioTracker.SoundPoolPlay(sp, 1, 0.8f, -1f, 1, 0, 1f);
        HostAudioTracker.android_media_SoundPool_setVolume(sp, stream, 0.6f, 0.4f);
        float[] volumes = HostAudioTracker.mSoundPools.get(0).volumes;
        // Each stream keeps its left and right volumes at indexes 2 * stream and 2 * stream + 1.
        assertEquals(0.6f, volumes[2 * stream], 0.001f);
        assertEquals(0.4f, volumes[2 * stream + 1], 0.001f);

        AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM);
        HostAudioTracker.register(at);
        HostAudioTracker.setVolume(at, 2f, 0.5f);
        // AudioTrack volumes are clamped the same way, so a left value of 2 becomes 1.
        assertEquals(1f, HostAudioTracker.mAudioTracks.get(0).leftVolume, 0.001f);
        assertEquals(0.5f, HostAudioTracker.mAudioTracks.get(0).rightVolume, 0.001f);

        HostAudioTracker.restoreVolumes();
        // Restoring gives the player back its own 0.5, not full volume.
        assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0.001f);
    }

    /** Still, still, then a strong jolt: readings 1.5 s apart, at the steps after the given one. */
    static void shake(SensorManager sm, Sensor accelerometer, long step) {
        // Two resting readings of gravity alone, then a large jolt in x and y.
        for (float[] v : new float[][]{{0, 0, 9.8f}, {0, 0, 9.8f}, {400, -300, 9.8f}}) {
            // step is raised before it is used, so shake(..., 0) sends readings at 1.5, 3 and 4.5
            // s, given in nanoseconds.
            step += 1;
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(step * 1500000000L).setValues(v).build());
        }
    }

    @Test
    public void shakesReachTheScriptAndTheLargestIsReported() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        ActivityController<Activity> c = resumeActivity();
        // Readings are sent only after the gestures have registered for shakes.
        waitFor(() -> Agar.mGestures != null && Agar.mGestures.mRegisteredShake);

        shake(sm, accelerometer, 0);
        String shake = next();
        // The strength depends on the readings, so only the event's prefix is checked.
        assertTrue(shake, shake.startsWith("shake {strength="));

        // A reload while active stops shake; the new script turns it on again
        final int epoch = Agar.mMiniPythonEpoch;
        Agar.queueMessage(Agar.Message.UpdatePlayback, 0);
        waitFor(() -> Agar.mMiniPythonEpoch > epoch && Agar.mGestures.mRegisteredShake);
        // Step 10 sends readings at 16.5, 18 and 19.5 s, keeping the timestamps after those of the
        // first shake.
        shake(sm, accelerometer, 10);
        // The new script first reports the interstitial on start, then the shake.
        assertTrue(nextOf("interstitial {available=false}") != null && next().startsWith("shake {strength="));

        c.pause().stop();
        passTransition();
        // The reload's stop and the pause's each report their largest shake
        waitFor(() -> AgarTestSupport.storedEvents("largestshake") == 2);
    }

    @Test
    public void overridesComeFromTheAppsOwnFolderNotSharedStorage() throws Exception {
        // Kept so it can be put back in finally, because the field is static and later tests
        // expect the bundled URL.
        String bundledUrl = Agar.UPDATE_JSON_URL;
        File shared = new File(Environment.getExternalStorageDirectory(), ".brirevex");
        File own = new File(app.getFilesDir(), ".brirevex");
        String config = "{'UPDATE_JSON_URL': 'http://localhost:8765/other/%(filename)'}";
        AgarTestSupport.write(new File(shared, "config.json"), config);
        // A shared-storage script that does nothing; the reload must not pick it up.
        AgarTestSupport.write(new File(shared, "playback.jmp"), "def on_start():\n    pass\n");
        try {
            // The bundled script runs again, and the shared config is not read
            Agar.queueMessage(Agar.Message.UpdatePlayback, 0);
            // The bundled script's first report shows that it, not the shared one, was loaded.
            assertEquals("interstitial {available=false}", next());
            Agar.loadConfig();
            assertEquals(bundledUrl, Agar.UPDATE_JSON_URL);
            AgarTestSupport.write(new File(own, "config.json"), config);
            Agar.loadConfig();
            // A config in the app's files folder is read, and its URL is kept exactly as written.
            assertEquals("http://localhost:8765/other/%(filename)", Agar.UPDATE_JSON_URL);
        } finally {
            // Both folders are removed even when an assertion fails.
            AgarTestSupport.delete(shared);
            AgarTestSupport.delete(own);
            Agar.UPDATE_JSON_URL = bundledUrl;
        }
    }

    @Test
    public void internalStateDescribesTheWorkers() throws Exception {
        Map<String, ?> state = Agar.getInternalState();
        // A restarted Agar has a running worker with no current message.
        assertEquals(true, state.get("WorkerRunning"));
        assertEquals("(idle)", state.get("WorkerCurrentMessage"));
        assertTrue(state.containsKey("MediaTotal") && state.containsKey("SlowOperationsRunning"));
        JSONObject json = Agar.getInternalStateJSON();
        // The JSON form has one member for each map key.
        assertEquals(state.keySet().size(), json.length());
        // WorkerThreadId is the id of Agar's looper thread.
        assertEquals(Agar.looperThread.getId(), json.getLong("WorkerThreadId"));
    }
}
