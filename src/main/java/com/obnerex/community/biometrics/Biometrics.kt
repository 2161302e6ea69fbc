package com.obnerex.community.biometrics

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.os.Bundle
import com.obnerex.community.app.GlobalServices

/**
 * The first biometrics: when the app comes back from the background, a signed-in user confirms the
 * device credential, once per return. Only on a device with a screen lock.
 */
class Biometrics private constructor(private val keyguardManager: KeyguardManager) {
    val biometricLifecycleObserver: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        private var startedActivities = 0
        private var wasInBackground = false
        private var isPrompting = false

        override fun onActivityStarted(activity: Activity) {
            if (startedActivities++ != 0 || !wasInBackground) return
            if (isPrompting) {
                // The app comes back from its own prompt.
                isPrompting = false
            } else if (GlobalServices.userManager.isLoggedIn.value) {
                @Suppress("DEPRECATION")
                keyguardManager.createConfirmDeviceCredentialIntent(null, null)?.let {
                    isPrompting = true
                    activity.startActivity(it)
                }
            }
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

    companion object {
        fun create(application: Application): Biometrics? =
            application.getSystemService(KeyguardManager::class.java)?.takeIf { it.isDeviceSecure }?.let { Biometrics(it) }
    }
}
