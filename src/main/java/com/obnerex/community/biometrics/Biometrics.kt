package com.obnerex.community.biometrics

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.lifecyclecallback.ReturnFromBackgroundCallbacks

/**
 * The first biometrics: when the app comes back from the background, a signed-in user confirms the
 * device credential, once per return. Only on a device with a screen lock.
 */
class Biometrics private constructor(private val keyguardManager: KeyguardManager) {
    val biometricLifecycleObserver: Application.ActivityLifecycleCallbacks = object : ReturnFromBackgroundCallbacks() {
        private var isPrompting = false

        override fun onReturnFromBackground(activity: Activity) {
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
    }

    companion object {
        fun create(application: Application): Biometrics? =
            application.getSystemService(KeyguardManager::class.java)?.takeIf { it.isDeviceSecure }?.let { Biometrics(it) }
    }
}
