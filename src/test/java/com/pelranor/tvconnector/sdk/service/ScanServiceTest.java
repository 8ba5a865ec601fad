/*
 * Drives PelranorScanService under Robolectric to check when the gamepad scan screen, ScanHandle,
 * is launched. setUp empties the service's static records, calls clearCurrentRecord and
 * finishAllRecords, and creates the service, so static state cannot carry over between tests.
 * Tests send keys to real activities or to a WindowCallbackWrapper, then read the next started
 * activity after idling the main looper; null means nothing was launched. Cases covered: A starts
 * the scan once until records are finished, X confirms the focused mode, nothing starts while
 * LoadCfgActivity is tracked, and the wrapper is installed once per activity.
 */
package com.pelranor.tvconnector.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.pelranor.tvconnector.sdk.ui.HelloActivity;
import com.pelranor.tvconnector.sdk.ui.LoadCfgActivity;
import com.pelranor.tvconnector.sdk.ui.PelranorVHandle;
import com.pelranor.tvconnector.sdk.ui.ScanHandle;
import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These fields are static, so without clearing them a previous test's records could block
        // or trigger a start.
        PelranorScanService.records.clear();
        PelranorScanService.clearCurrentRecord();
        PelranorScanService.finishAllRecords();
        // The service is created before any activity is tracked.
        Robolectric.buildService(PelranorScanService.class).create();
    }

    /**
     * Starts are posted to the main looper (see postStartTask), so the looper is idled first to
     * let a pending start land before the intent is read. Returns the started class name, or null.
     */
    String nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * A key-down event with the given code, the form the dispatch tests send for presses.
     */
    static KeyEvent key(int code) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    @Test
    public void helloAButtonStartsTheScanOnceUntilRecordsAreFinished() {
        // Hello handles A itself here; trackActivity is not called in this test.
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        hello.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(ScanHandle.class.getName(), nextStarted());
        // A second A press before records are finished must not launch another scan.
        hello.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A));
        assertNull(nextStarted());

        // After finishAllRecords, A launches the scan again.
        PelranorScanService.finishAllRecords();
        hello.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(ScanHandle.class.getName(), nextStarted());
    }

    @Test
    public void helloXConfirmsTheFocusedModeAndOnlyAAsksForTheScan() {
        // As on a TV: no touch mode, so keys move focus
        new Instrumentation().setInTouchMode(false);
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        // trackActivity swaps in the wrapping window callback, so events pass through the wrapper
        // first.
        PelranorScanService.trackActivity(hello);
        View phoneMode = hello.findViewById(LayoutHelper.getViewId(hello, "tvuoosdk_mode_txt2"));
        // Focus must be on the second mode option for X to choose it.
        assertTrue(phoneMode.requestFocus());
        Window.Callback window = hello.getWindow().getCallback();
        // X is sent as a down and an up. Exactly one PelranorVHandle start is expected, and the
        // null after it shows the pair started nothing else.
        window.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_X));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        assertEquals(PelranorVHandle.class.getName(), nextStarted());
        assertNull(nextStarted());

        // A through the same wrapped callback still starts the scan.
        window.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(ScanHandle.class.getName(), nextStarted());
    }

    @Test
    public void neverStartsWhileTheSplashIsInFront() {
        // With the splash tracked as the current activity, a posted start task must launch
        // nothing.
        LoadCfgActivity splash = Robolectric.buildActivity(LoadCfgActivity.class).setup().get();
        PelranorScanService.trackActivity(splash);
        PelranorScanService.postStartTask();
        assertNull(nextStarted());
    }

    @Test
    public void windowCallbackWrapperPassesEventsOnAndStartsTheScanForGamepadA() {
        final List<String> calls = new ArrayList<String>();
        // The proxy records each method name it receives and answers true for boolean methods, so
        // the wrapper's return values show that it passes the delegate's result through.
        Window.Callback recorder = (Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        WindowCallbackWrapper wrapper = new WindowCallbackWrapper(recorder);
        assertTrue(wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        wrapper.onWindowFocusChanged(true);
        // A D-pad key is forwarded but starts no scan.
        assertTrue(wrapper.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_LEFT)));
        assertNull(nextStarted());
        // Gamepad A is forwarded too and also starts the scan, which is checked after the call
        // list.
        assertTrue(wrapper.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals("[dispatchTouchEvent, onWindowFocusChanged, dispatchKeyEvent, dispatchKeyEvent]", calls.toString());
        assertEquals(ScanHandle.class.getName(), nextStarted());
    }

    @Test
    public void trackingWrapsTheWindowCallbackOnce() {
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        // The first tracking replaces the window callback with a WindowCallbackWrapper.
        PelranorScanService.trackActivity(hello);
        Window.Callback wrapped = hello.getWindow().getCallback();
        assertTrue(wrapped instanceof WindowCallbackWrapper);
        // Tracking again keeps the same wrapper rather than wrapping it twice, and the activity is
        // the current record.
        PelranorScanService.trackActivity(hello);
        assertSame(wrapped, hello.getWindow().getCallback());
        assertSame(hello, PelranorScanService.currentRecord.activity);
    }
}
