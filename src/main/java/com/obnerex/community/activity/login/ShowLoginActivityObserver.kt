package com.obnerex.community.activity.login

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.datastore.getGlobalData
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.service.AppServices
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * With biometrics v2, shows the login screen when the app comes back from the background to a
 * signed-in user enrolled in it, unless the login screen is the one coming back.
 */
class ShowLoginActivityObserver internal constructor() : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0
    private var wasInBackground = false

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0 && wasInBackground && activity !is CommunitiesLoginActivity &&
            GlobalServices.userManager.isLoggedIn.value && isEnrolled(activity)
        ) {
            activity.startActivity(Intent(activity, CommunitiesLoginActivity::class.java))
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) wasInBackground = true
    }

    private fun isEnrolled(activity: Activity) = runBlocking {
        BiometricsV2Repository(getGlobalData(activity)).biometricsV2EnrollmentStatus().first()
    } == GlobalData.BiometricsV2EnrollmentStatus.ENROLLED

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /** The observer of the running application. */
        val instance get() = GlobalServices.showLoginActivityObserver

        fun isBiometricsV2Enabled() = AppServices.featureFlags.getValue(FeatureFlagName.BIOMETRICS_V2)
    }
}
