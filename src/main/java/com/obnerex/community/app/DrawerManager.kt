/*
 * install registers one set of activity lifecycle callbacks with the application, and each call
 * registers another set. Only onActivityStopped acts; the other callbacks are empty because the
 * interface requires them.
 */
package com.obnerex.community.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuFragment

/** Closes an open bottom drawer when its screen leaves the foreground. */
class DrawerManager(private val application: Application) {
    fun install() {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Uses dismissAllowingStateLoss because the activity's state may already be saved once
            // it stops. Only the support manager's top-level fragments are searched, so a sheet
            // shown from a child fragment manager stays open, and screens that are not
            // FragmentActivity are skipped.
            override fun onActivityStopped(activity: Activity) {
                (activity as? FragmentActivity)?.supportFragmentManager?.fragments
                    ?.filterIsInstance<BottomDrawerMenuFragment>()
                    ?.forEach { it.dismissAllowingStateLoss() }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
