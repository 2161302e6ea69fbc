package com.obnerex.community.lifecyclecallback

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Tells when the app comes back from the background: the first activity started after all had stopped. */
abstract class ReturnFromBackgroundCallbacks : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0
    private var wasInBackground = false

    /** [activity] is the one that brings the app back. */
    abstract fun onReturnFromBackground(activity: Activity)

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0 && wasInBackground) onReturnFromBackground(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) wasInBackground = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
