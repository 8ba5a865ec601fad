/*
 * A plain Activity base that reports each pause and resume to Agar after the framework call.
 */
package com.brirevex.agar;

import android.app.Activity;

public class MonitoredActivity extends Activity {
    protected void onPause() {
        super.onPause();
        Agar.onPauseActivity(this);
    }

    protected void onResume() {
        super.onResume();
        Agar.onResumeActivity(this);
    }
}
