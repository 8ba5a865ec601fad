package com.pelranor.tvconnector.sdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelranor.stubs.StandInServer;
import com.pelranor.tvconnector.sdk.ConfigManager;
import com.pelranor.tvconnector.sdk.bean.GameInfo;
import com.pelranor.tvconnector.sdk.core.data.StateManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Shared by the TV connector tests: the stand-in server on the properties' port, and the SDK's
 * state reset between tests.
 */
public class TvTestSupport {
    static StandInServer server;

    /**
     * Returns the one shared instance, so every test class that calls this gets the same listener
     * on 8765, not a second bind.
     */
    static void startServer() throws Exception {
        server = StandInServer.shared();
    }

    /**
     * A later startServer() then starts a fresh instance on the same port.
     */
    static void stopServer() {
        StandInServer.stopShared();
    }

    static void setGameInfo(GameInfo info) throws Exception {
        // The field name must match ConfigManager's declared field. A rename fails here at runtime
        // with NoSuchFieldException.
        Field f = ConfigManager.class.getDeclaredField("gameInfo");
        f.setAccessible(true);
        f.set(ConfigManager.getInstance(), info);
    }

    static void reset() throws Exception {
        // The image loader keeps the first test's application (and its cache folder)
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // The SDK singletons outlive a test, so the previous test's game info and states are
        // cleared here.
        setGameInfo(null);
        StateManager.getInstance().setConnectionState(0);
        StateManager.getInstance().setMode(0);
        StateManager.getInstance().setPayType(0);
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // A condition that already holds returns at once, without idling. The deadline is checked
        // only after a false result, so at most about 500 rounds of 20 ms.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
