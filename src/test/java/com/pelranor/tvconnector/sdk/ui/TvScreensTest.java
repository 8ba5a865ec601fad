/*
 * Checks single TV screens and config parsing under Robolectric, each test starting from
 * TvTestSupport.reset. Screens read shared singletons: ConfigManager for game info, StateManager
 * for connection state and mode, QrCodeInfo for the code url. Tests set those before building an
 * activity, then read its text views by resource name or inspect the latest dialog and the next
 * started activity or service. The splash and config tests load configuration from the HTTP server
 * and wait for the background load before asserting.
 */
package com.pelranor.tvconnector.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelranor.tvconnector.sdk.ConfigManager;
import com.pelranor.tvconnector.sdk.bean.GameInfo;
import com.pelranor.tvconnector.sdk.core.data.QrCodeInfo;
import com.pelranor.tvconnector.sdk.core.data.StateManager;
import com.pelranor.tvconnector.sdk.service.PelranorScanService;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TvScreensTest {

    @Before
    public void setUp() throws Exception {
        TvTestSupport.reset();
    }

    /**
     * Finds the view by resource name and returns its text as a plain String.
     */
    static String text(Activity activity, String id) {
        return ((TextView) activity.findViewById(LayoutHelper.getViewId(activity, id))).getText().toString();
    }

    /**
     * org.json accepts the single-quoted JSON used throughout these tests.
     */
    static GameInfo gameInfo(String json) throws Exception {
        return GameInfo.fromJson(new JSONObject(json));
    }

    @Test
    public void splashOpensHelloOnlyAfterConfigAndTimer() throws Exception {
        TvTestSupport.startServer();
        // Building the splash starts PelranorScanService at once.
        final LoadCfgActivity splash = Robolectric.buildActivity(LoadCfgActivity.class).setup().get();
        assertEquals(PelranorScanService.class.getName(),
                shadowOf(splash.getApplication()).getNextStartedService().getComponent().getClassName());
        // When the config data is ready the timer has not run out and no activity has started, so
        // Hello needs both the data and the timer.
        TvTestSupport.waitFor(() -> splash.dataReady);
        assertFalse(splash.timeoutReached);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The developer name is taken from the config the server returned.
        assertEquals("Pelranor Games", ConfigManager.getInstance().getGameInfo().developer);

        // The splash finishes and opens Hello only once the timer has also run out.
        TvTestSupport.waitFor(() -> splash.isFinishing());
        assertEquals(HelloActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helloShowsConfigOrFallbackAndStartsBothModes() throws Exception {
        // The configured developer and publisher fill cp_txt2 and publish_txt2.
        TvTestSupport.setGameInfo(gameInfo("{'developer': 'Dev', 'publisher': 'Pub'}"));
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        assertEquals("Dev", text(hello, "tvuoosdk_cp_txt2"));
        assertEquals("Pub", text(hello, "tvuoosdk_publish_txt2"));

        // mode_txt1 leads to the scan screen and mode_txt2 to the phone connection screen.
        hello.findViewById(LayoutHelper.getViewId(hello, "tvuoosdk_mode_txt1")).performClick();
        assertEquals(ScanHandle.class.getName(), shadowOf(hello).getNextStartedActivity().getComponent().getClassName());
        hello.findViewById(LayoutHelper.getViewId(hello, "tvuoosdk_mode_txt2")).performClick();
        assertEquals(PelranorVHandle.class.getName(), shadowOf(hello).getNextStartedActivity().getComponent().getClassName());

        // With no game info, both fields fall back to the same built-in text.
        TvTestSupport.setGameInfo(null);
        HelloActivity fallback = Robolectric.buildActivity(HelloActivity.class).setup().get();
        assertEquals("互联网", text(fallback, "tvuoosdk_cp_txt2"));
        assertEquals("互联网", text(fallback, "tvuoosdk_publish_txt2"));
    }

    @Test
    public void helloConfirmDialogShowsWhenConnectedUnlessModeThree() throws Exception {
        // Connected (state 1) in mode 3: gaining window focus must show no dialog.
        StateManager.getInstance().setConnectionState(1);
        StateManager.getInstance().setMode(3);
        Robolectric.buildActivity(HelloActivity.class).setup().windowFocusChanged(true);
        assertNull(ShadowDialog.getLatestDialog());

        // In mode 2 with the same connection state, focus shows a ConfirmDialog. Confirming starts
        // the game activity and finishes Hello.
        StateManager.getInstance().setMode(2);
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().windowFocusChanged(true).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        dialog.findViewById(LayoutHelper.getViewId(hello, "tvuoosdk_dialog_confirm")).performClick();
        Intent game = shadowOf(hello).getNextStartedActivity();
        assertEquals("com.pelranor.stubs.GameActivity", game.getComponent().getClassName());
        assertTrue(hello.isFinishing());
    }

    @Test
    public void underLineShowsPropertiesAndItsDialogInModeOne() throws Exception {
        StateManager.getInstance().setMode(1);
        ActivityController<UnderLineActivity> c = Robolectric.buildActivity(UnderLineActivity.class).setup();
        UnderLineActivity activity = c.get();
        assertEquals("Pelranor Games", text(activity, "tvuoosdk_cp_txt2"));
        assertEquals("Pelranor Publishing", text(activity, "tvuoosdk_publish_txt2"));
        // Right toggles between the two buttons, which the screen has looked up
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The key alone opens no dialog; in mode 1 the dialog appears only once the window gains
        // focus.
        assertNull(ShadowDialog.getLatestDialog());
        c.windowFocusChanged(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gamePauseShowsNameAndVersion() throws Exception {
        // The game name and version text come from the screen's own setup, with nothing set in
        // this test.
        GamePauseActivity activity = Robolectric.buildActivity(GamePauseActivity.class).setup().get();
        assertEquals("TV Connector", text(activity, "tvuoosdk_gamename"));
        assertEquals("1.0", text(activity, "tvuoosdk_ver_txt2"));
    }

    @Test
    public void configJsonParsingRules() throws Exception {
        // A buttonActions entry makes isButtonMode true; a missing extraKeyActions gives an empty
        // list, and a missing developer stays null.
        GameInfo info = gameInfo("{'controlType': 1, 'keyActions': [{'keyCode': 19, 'label': 'up'}],"
                + " 'buttonActions': [{'label': 'fire'}]}");
        assertEquals(1, info.controlType);
        assertEquals("up", info.keyActions.get(0).label);
        assertTrue(info.isButtonMode());
        assertTrue(info.extraKeyActions.isEmpty());
        assertNull(info.developer);

        // An empty object gives control type 0 and no button mode.
        GameInfo empty = gameInfo("{}");
        assertFalse(empty.isButtonMode());
        assertEquals(0, empty.controlType);

        TvTestSupport.startServer();
        final boolean[] done = {false};
        // loadConfig takes null here plus a callback that runs once loading is done. After it, the
        // mode is 1 and the QR url is the one from the server.
        ConfigManager.getInstance().loadConfig(null, () -> done[0] = true);
        TvTestSupport.waitFor(() -> done[0]);
        assertEquals(1, StateManager.getInstance().getMode());
        assertEquals("http://localhost:8765/tv/qrcode.png", QrCodeInfo.getInstance().url);
    }
}
