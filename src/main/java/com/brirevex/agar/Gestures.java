/*
 * Detects shakes from the default accelerometer and reports them to Agar. start() resets
 * ShakeEventListener and registers it at game rate. Each reading is split into a slowly tracked
 * gravity estimate and the remaining acceleration. Each axis's peak-to-peak spread is squared and
 * summed, then compared with Agar.SHAKE_THRESHOLD, firing Agar.onShake at most once per two
 * seconds. stop() unregisters and reports the largest squared spread seen if it exceeded
 * SHAKE_REPORT_THRESHOLD; mRegisteredShake gates event handling.
 */
package com.brirevex.agar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

class Gestures {
    SensorManager mSensorManager;
    Sensor mShakeSensor;
    ShakeEventListener mShakeEventListener;
    boolean mRegisteredShake = false;
    
    Gestures(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor manager no listener is built, and start() and stop() do nothing.
        if (mSensorManager == null) {
            Agar.LogDebug("No sensor manager available");
        } else {
            mShakeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mShakeEventListener = new ShakeEventListener();
        }
    }
    void start() {
        if (mSensorManager == null || mShakeSensor == null) return;
        mShakeEventListener.reset();
        // A false result leaves mRegisteredShake false, so events are ignored and stop() returns
        // at once.
        mRegisteredShake = mSensorManager.registerListener(mShakeEventListener, mShakeSensor, SensorManager.SENSOR_DELAY_GAME);
        if (Agar.DEBUG_SHAKE) Log.d(Agar.LOGTAG, String.format("shake listen start %b", mRegisteredShake));
    }
    void stop() {
        if (!mRegisteredShake) return;
        if (Agar.DEBUG_SHAKE) Log.d(Agar.LOGTAG, "Gesture listen stop");
        mSensorManager.unregisterListener(mShakeEventListener);
        mRegisteredShake = false;
        if (mShakeEventListener.mLargestForceSeen > ShakeEventListener.SHAKE_REPORT_THRESHOLD) {
            Agar.onReportLargestShake((int) mShakeEventListener.mLargestForceSeen);
        }
    }
    
    class ShakeEventListener implements SensorEventListener {
        float gravity[] = new float[3];
        float maxaccel[] = new float[3];
        float minaccel[] = new float[3];
        float delta[] = new float[3];
        float mLastDeltaSquared;
        long mLastShake;

        boolean mFirst = true;
        long lastTimestamp;
        
        // timestamp is in nanoseconds
        static final long SHAKE_DEBOUNCE = (long) 2e9;      // 2s
        static final float GRAVITY_DECAY = 0.175f;          // exponential rate at which gravity taken into account
        static final float ACCEL_DECAY = 1.0f;              // exponential rate at which previous accel taken into account, per second
        static final float SHAKE_REPORT_THRESHOLD = 200f;   // large enough shake to report
        float mLargestForceSeen;
        
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        @Override public void onSensorChanged(SensorEvent event) {
            if (!mRegisteredShake) return;
            // After reset() this takes the first reading's time, so no shake can fire within two
            // seconds of start().
            if (mLastShake == 0) mLastShake = event.timestamp;
            if (mFirst) {
                // The first reading after start or after a shake seeds gravity with the raw
                // values, making acceleration zero on every axis.
                for (int i = 0; i < 3; i++) gravity[i] = event.values[i];
                lastTimestamp = event.timestamp;
            }
            float gravityFraction;
            float accelFraction;
            if (!mFirst) {
                // Both fractions shrink with elapsed time. For readings 20 ms apart, accelFraction
                // is 1 - 0.02/1.0 = 0.98 and gravityFraction is 1 - 0.002/0.175 ≈ 0.989, so
                // gravity moves about 1.1% toward each reading.
                accelFraction = 1.0F - ((event.timestamp - lastTimestamp)/1e9f/ACCEL_DECAY);
                gravityFraction = 1.0F - ((event.timestamp - lastTimestamp)/1e10f/GRAVITY_DECAY);
                lastTimestamp = event.timestamp;
            } else {
                accelFraction = gravityFraction = 1.0F;
            }
            for (int i = 0; i < 3; i++) {
                gravity[i] = gravity[i]*gravityFraction + event.values[i]*(1-gravityFraction);
                float accel = event.values[i]-gravity[i];
                if (mFirst) {
                    minaccel[i] = maxaccel[i] = accel;
                } else {
                    // The envelope decays toward zero each reading and is pushed out by any larger
                    // value, so delta tracks a recent peak-to-peak swing.
                    minaccel[i] = Math.min(accel, minaccel[i]*accelFraction);
                    maxaccel[i] = Math.max(accel, maxaccel[i]*accelFraction);
                }
                delta[i] = maxaccel[i] - minaccel[i];
            }
            mFirst = false;
            float deltaSquared = delta[0]*delta[0]+delta[1]*delta[1]+delta[2]*delta[2];
            // Logs only when the value has moved by more than 2 since the last logged one.
            if (Math.abs(mLastDeltaSquared - deltaSquared) > 2) {
                if (Agar.DEBUG_SHAKE) Log.d(Agar.LOGTAG, String.format("deltasquared %d", (int)(deltaSquared)));
                mLastDeltaSquared = deltaSquared;
            }
            mLargestForceSeen = Math.max(mLargestForceSeen, deltaSquared);
            // Needs the debounce interval since the last shake and a squared spread above the
            // threshold. Setting mFirst makes the next reading re-seed the filter.
            if (mLastShake + SHAKE_DEBOUNCE <= event.timestamp && deltaSquared > Agar.SHAKE_THRESHOLD) {
                // Shake
                mFirst = true;
                mLastShake = event.timestamp;
                Agar.onShake((int) deltaSquared);
            }
        }
        void reset() {
            mFirst = true;
            mLastShake = 0;
            mLargestForceSeen = 0;
        }
    }
    
}
