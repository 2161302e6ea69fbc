package com.obnerex.community.activity.login

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.service.AppServices

/** With biometrics v2, knows whether the login screen is showing. */
class ShowLoginActivityObserver private constructor() : Application.ActivityLifecycleCallbacks {
    var isLoginActivityShown = false
        private set

    override fun onActivityResumed(activity: Activity) {
        if (activity is CommunitiesLoginActivity) isLoginActivityShown = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is CommunitiesLoginActivity) isLoginActivityShown = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        val instance = ShowLoginActivityObserver()

        fun isBiometricsV2Enabled() = AppServices.featureFlags.getValue(FeatureFlagName.BIOMETRICS_V2)
    }
}
