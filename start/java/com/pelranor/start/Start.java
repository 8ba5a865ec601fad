package com.pelranor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.pelranor.stubs.StandInServer;
import com.pelranor.tvconnector.sdk.service.PelranorScanService;
import com.pelranor.tvconnector.sdk.ui.LoadCfgActivity;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;
import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric, the Android host here: the stand-in server, the scan
 * service and the launcher activity, then each activity that a screen starts, as Android would.
 * The person's part is a click on each mode, a gamepad plugged in, a key, and a phone connecting.
 * A PNG of every screen reached goes to target/screens/. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {
    final File screens = new File("target/screens");
    int count;

    @Test
    public void run() throws Exception {
        screens.mkdirs();
        // As on a TV: no touch mode, so a screen shows its focused button
        new Instrumentation().setInTouchMode(false);
        // Start it before the service and the splash screen, which fetch their configs from it.
        StandInServer.shared();
        Robolectric.buildService(PelranorScanService.class).create().startCommand(0, 1);

        LoadCfgActivity splash = Robolectric.buildActivity(LoadCfgActivity.class).setup().get();
        save(splash, "splash");
        Activity hello = follow(splash);

        // The phone mode is clicked first and the scan mode second, on the same hello activity.
        // Each follow takes the one activity that its click started.
        click(hello, "tvuoosdk_mode_txt2");
        Activity phone = follow(hello);

        click(hello, "tvuoosdk_mode_txt1");
        Activity scan = follow(hello);
        // SOURCE_GAMEPAD is what marks this device as a gamepad. Id 7 only has to differ from any
        // device already listed.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Stand-in gamepad").setVendorId(1118)
                .setProductId(654).setSources(InputDevice.SOURCE_GAMEPAD).build();
        // follow(scan) then expects the scan screen to start its next activity once this device is
        // listed. Otherwise it fails after its wait.
        shadowOf((InputManager) scan.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        Activity hint = follow(scan);

        // Only the key's release is sent, with no ACTION_DOWN before it.
        hint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        follow(hint);

        // The phone controller connects to the phone screen, which starts the game too
        new Socket("localhost", Integer.parseInt(ConfigUtils.getValue("port"))).close();
        follow(phone);
        System.out.println("Reached " + count + " screens; PNGs in " + screens.getAbsolutePath());
    }

    static void click(Activity activity, String id) {
        activity.findViewById(LayoutHelper.getViewId(activity, id)).performClick();
    }

    /** Android's part: waits for the screen to start the next activity, then builds it. */
    Activity follow(Activity from) throws Exception {
        Intent intent = null;
        // Up to 1000 rounds of 20 ms plus an idle, about 20 s. Starts made from the application
        // context, not the activity, are recorded on the application's shadow, so both are polled.
        for (int i = 0; i < 1000 && intent == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        // The intent must name an explicit component. An implicit one gives a NullPointerException
        // here, and a non-activity class a ClassCastException.
        Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the started intent, so the new activity's getIntent() carries the extras.
        Activity activity = Robolectric.buildActivity(next, intent).setup().get();
        save(activity, next.getSimpleName());
        return activity;
    }

    void save(Activity activity, String name) throws Exception {
        // Idles first so work posted during setup has run before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // From the qualifiers, w960dp-h540dp at mdpi (density 1) gives 960 x 540 pixels.
        int w = root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter prefix keeps files in visiting order, for example 1-splash.png, then 2-<next
        // activity>.png.
        File file = new File(screens, String.format("%d-%s.png", ++count, name));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen " + name + ": " + file);
    }
}
