package com.obnerex.community.activity.login

import android.app.Activity
import android.content.Intent
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.datastore.getGlobalData
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.lifecyclecallback.ReturnFromBackgroundCallbacks
import com.obnerex.community.service.AppServices
import kotlinx.coroutines.runBlocking

/**
 * With biometrics v2, shows the login screen when the app comes back from the background to a
 * signed-in user enrolled in it, unless the login screen is the one coming back.
 */
class ShowLoginActivityObserver internal constructor() : ReturnFromBackgroundCallbacks() {
    override fun onReturnFromBackground(activity: Activity) {
        if (activity !is CommunitiesLoginActivity && GlobalServices.userManager.isLoggedIn.value &&
            runBlocking { BiometricsV2Repository(getGlobalData(activity)).isEnrolled() }
        ) {
            activity.startActivity(Intent(activity, CommunitiesLoginActivity::class.java))
        }
    }

    companion object {
        /** The observer of the running application. */
        val instance get() = GlobalServices.showLoginActivityObserver

        fun isBiometricsV2Enabled() = AppServices.featureFlags.getValue(FeatureFlagName.BIOMETRICS_V2)
    }
}
