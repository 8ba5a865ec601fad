package com.brirevex.agar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Loaded by name from BCHandler: reports every resumed and paused activity of the app to Agar,
 * so that hosts need not extend MonitoredActivity.
 */
class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Registering in the constructor means that creating the object is all it takes; from then on
     * the callbacks run for every activity of this Application.
     */
    ActivityLifecycle(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Only resume and pause are forwarded; the other callbacks are left empty on purpose.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        Agar.onResumeActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Agar.onPauseActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
