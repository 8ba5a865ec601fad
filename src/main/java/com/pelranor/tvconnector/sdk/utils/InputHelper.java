package com.pelranor.tvconnector.sdk.utils;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.pelranor.tvconnector.sdk.bean.MotionEventData;

public class InputHelper {
    static Logger logger = Logger.getLogger(InputHelper.class);
    private static InputPollThread inputThread;
    /**
     * This must be assigned before native callbacks arrive, because sendToTarget fails with no
     * target handler.
     */
    static Handler handler;

    static {
        // The native library must be loaded before the poll thread starts, so that any native
        // method it calls is already bound.
        System.loadLibrary("pelranor-nativehelper");
        inputThread = new InputPollThread();
        inputThread.start();
    }


    public static native void PnPDFoMdYyhRPgwygxEZEsEJNffnwl(float pointerId, float yaw, float pitch);

    public static native void japggIpoyyWoz_KJyCabBPxsmYzMMC(String path);

    // Called from native code; posts the motion data to the handler as message 0.
    public static boolean nativeCallbackGenericMotionEvent(int deviceId, int action, float x, float y, float pressure, float size, float orientation,
                                                           float distance) {
        Message.obtain(handler, 0, new MotionEventData(deviceId, action, x, y, pressure, size, orientation, distance)).sendToTarget();
        return true;
    }

    // Called from native code; builds a KeyEvent and posts it to the handler as message 1.
    public static boolean nativeCallbackKeyEvent(int keyCode, int scanCode, int action, int deviceId) {
        // Down and event times, repeat count, meta state, flags and source are all zero. Only the
        // key, scan code, action and device come from native code.
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, scanCode, 0, 0);
        Message.obtain(handler, 1, event).sendToTarget();
        return true;
    }
}
