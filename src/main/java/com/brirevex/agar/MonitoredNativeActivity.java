/*
 * A NativeActivity base, limited to API level 9 where that class exists, that reports each pause
 * and resume to Agar after the framework call.
 */
package com.brirevex.agar;

import android.annotation.TargetApi;
import android.app.NativeActivity;

@TargetApi(9)
public class MonitoredNativeActivity extends NativeActivity {
        protected void onPause() {
                super.onPause();
                Agar.onPauseActivity(this);
        }

        protected void onResume() {
                super.onResume();
                Agar.onResumeActivity(this);
        }
}
