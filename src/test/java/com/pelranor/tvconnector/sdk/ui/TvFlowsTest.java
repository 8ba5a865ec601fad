/*
 * Runs the TV screens through whole flows under Robolectric: the gamepad scan, the key hint screen
 * and the phone connection screen. setUp calls TvTestSupport.reset. Tests that need the HTTP
 * server start or stop it, and waitFor polls until background work has updated a screen. Gamepads
 * are injected through the InputManager shadow, so the scan sees a device with chosen vendor and
 * product ids. Results are read from which layout is visible, which activity starts next, and
 * which requests the server recorded.
 */
package com.pelranor.tvconnector.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.pelranor.tvconnector.sdk.bean.GameInfo;
import com.pelranor.tvconnector.sdk.core.data.QrCodeInfo;
import com.pelranor.tvconnector.sdk.core.data.StateManager;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;
import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvFlowsTest {

    @Before
    public void setUp() throws Exception {
        TvTestSupport.reset();
    }

    /**
     * Builds a gamepad-source InputDevice with id 7 and the given vendor and product ids, and
     * registers it with Robolectric's InputManager shadow so device queries made during the scan
     * return it.
     */
    static void plugGamepad(int vendorId, int productId) {
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad").setVendorId(vendorId)
                .setProductId(productId).setSources(InputDevice.SOURCE_GAMEPAD).build();
        InputManager im = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        shadowOf(im).addInputDevice(pad);
    }

    /**
     * Layout ids are resolved by resource name through LayoutHelper, so views are looked up by
     * that name.
     */
    static View view(Activity activity, String id) {
        return activity.findViewById(LayoutHelper.getViewId(activity, id));
    }

    /**
     * True only for VISIBLE, so both INVISIBLE and GONE count as hidden.
     */
    static boolean shown(Activity activity, String id) {
        return view(activity, id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void scanFindsTheGamepadProfileAndOpensHints() throws Exception {
        TvTestSupport.startServer();
        // Vendor 1118 with product 654 must match a profile: the scan shows the identify layout,
        // finishes, opens HintActivity, and posts a type 6 stat with the ids as a and b.
        plugGamepad(1118, 654);
        final ScanHandle scan = Robolectric.buildActivity(ScanHandle.class).setup().get();
        // The scan works off the test thread, so its finishing is awaited rather than asserted at
        // once.
        TvTestSupport.waitFor(() -> scan.isFinishing());
        assertTrue(shown(scan, "tvuoosdk_layout_identify_handle"));
        assertEquals(HintActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        // Each recorded request has the form method, path, form body, "->", status.
        TvTestSupport.waitFor(() -> TvTestSupport.server.requests.contains("POST /tv/stat type=6&a=1118&b=654 -> 200"));
    }

    @Test
    public void scanWithoutProfileShowsNotSupportedAndItsButtons() throws Exception {
        TvTestSupport.startServer();
        // Ids 1 and 2 match no profile.
        plugGamepad(1, 2);
        final ScanHandle scan = Robolectric.buildActivity(ScanHandle.class).setup().get();
        TvTestSupport.waitFor(() -> shown(scan, "tvuoosdk_layout_not_support"));
        // btn1 retries: the screen goes back to the insert-handle layout, and the scan runs again
        // and ends at not-supported once more. btn2 closes the screen.
        view(scan, "tvuoosdk_not_support_btn1").performClick();
        assertTrue(shown(scan, "tvuoosdk_layout_insert_handle"));
        TvTestSupport.waitFor(() -> shown(scan, "tvuoosdk_layout_not_support"));
        view(scan, "tvuoosdk_not_support_btn2").performClick();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanWithoutServerShowsNetworkErrorAndItsButtons() throws Exception {
        // With no server the profile lookup fails, which must give the network-error layout
        // instead of not-supported.
        TvTestSupport.stopServer();
        plugGamepad(1118, 654);
        final ScanHandle scan = Robolectric.buildActivity(ScanHandle.class).setup().get();
        TvTestSupport.waitFor(() -> shown(scan, "tvuoosdk_layout_network_error"));
        // The same pair of buttons behaves as on the not-supported layout: retry, then close.
        view(scan, "tvuoosdk_network_error_btn1").performClick();
        assertTrue(shown(scan, "tvuoosdk_layout_insert_handle"));
        TvTestSupport.waitFor(() -> shown(scan, "tvuoosdk_layout_network_error"));
        view(scan, "tvuoosdk_network_error_btn2").performClick();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void hintShowsConfiguredLabelsAndAKeyReleaseStartsTheGameOnce() throws Exception {
        // Key codes 102, 19 and 99 are Android's BUTTON_L1, DPAD_UP and BUTTON_X. The labels must
        // land in hinttxt4 and hinttxt12. With control type 1 and an extra action, hinttxt8 is
        // shown while hinttxt9 and hintimg6 stay hidden.
        TvTestSupport.setGameInfo(GameInfo.fromJson(new JSONObject("{'controlType': 1, 'keyActions': ["
                + "{'keyCode': 102, 'label': 'shoulder'}, {'keyCode': 19, 'label': 'jump'}],"
                + " 'extraKeyActions': [{'keyCode': 99, 'label': 'attack'}]}")));
        HintActivity hint = Robolectric.buildActivity(HintActivity.class).setup().get();
        assertEquals("shoulder", ((android.widget.TextView) view(hint, "tvuoosdk_hinttxt4")).getText().toString());
        assertEquals("jump", ((android.widget.TextView) view(hint, "tvuoosdk_hinttxt12")).getText().toString());
        assertTrue(shown(hint, "tvuoosdk_hinttxt8"));
        assertTrue(!shown(hint, "tvuoosdk_hinttxt9") && !shown(hint, "tvuoosdk_hintimg6"));

        // A is released twice, but only one game launch may follow; the second read finds none.
        hint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        hint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // The game activity's class name comes from the config value "fclz".
        assertEquals(ConfigUtils.getValue("fclz"), shadowOf(hint).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(hint).getNextStartedActivity());
    }

    @Test
    public void hintWithoutConfigOpensAndAKeyStartsTheGame() throws Exception {
        // With no game info set in this test, hinttxt7 shows and the configured label hinttxt4 is
        // hidden; releasing B starts the game.
        HintActivity hint = Robolectric.buildActivity(HintActivity.class).setup().get();
        assertTrue(shown(hint, "tvuoosdk_hinttxt7") && !shown(hint, "tvuoosdk_hinttxt4"));
        hint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        assertEquals(ConfigUtils.getValue("fclz"), shadowOf(hint).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneConnectionReportsClearsScreensAndStartsTheGame() throws Exception {
        TvTestSupport.startServer();
        // Points the QR url at the server, so the screen downloads its image from there.
        QrCodeInfo.getInstance().url = "http://localhost:8765/tv/qrcode.png";
        UnderLineActivity underLine = Robolectric.buildActivity(UnderLineActivity.class).setup().get();
        final PelranorVHandle vhandle = Robolectric.buildActivity(PelranorVHandle.class).setup().get();
        // The stand-in's QR image is 16 pixels wide, the bundled placeholder 8
        TvTestSupport.waitFor(() -> ((BitmapDrawable) view(vhandle, "tvuoosdk_erweima").getBackground()).getBitmap().getWidth() == 16);

        // Opening a TCP connection to the configured port acts as the phone connecting. The screen
        // then finishes, closes UnderLineActivity, sets connection state 1, starts the game, and
        // posts a type 3 stat.
        Socket phone = new Socket("localhost", Integer.parseInt(ConfigUtils.getValue("port")));
        TvTestSupport.waitFor(() -> vhandle.isFinishing());
        phone.close();
        assertTrue(underLine.isFinishing());
        assertEquals(1, StateManager.getInstance().getConnectionState());
        assertEquals(ConfigUtils.getValue("fclz"), shadowOf(vhandle).getNextStartedActivity().getComponent().getClassName());
        TvTestSupport.waitFor(() -> TvTestSupport.server.requests.contains("POST /tv/stat type=3&a=0&b=0 -> 200"));
    }
}
