/*
 * Forwards every app-wide activity lifecycle event to one of two biometric observers. Each
 * callback chooses again by checking ShowLoginActivityObserver.isBiometricsV2Enabled(): if it
 * returns true, the event goes to that observer's shared instance; otherwise it goes to the
 * observer held by GlobalServices.biometrics, when that is non-null. On creation it also sets or
 * clears FLAG_SECURE on the activity window. The companion holds the single instance and a flag
 * that the first resume sets. publishAllLogs reads that flag through shouldPublish, so while the
 * FALSE_LOGINS flag is on, analytics are published only after some activity has resumed.
 */
package com.obnerex.community.lifecyclecallback

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.model.User
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager

/**
 * A class extending ActivityLifeCycleCallbacks to listen to app-wide activity life cycle events.
 * These are fired in order of the activity life cycle.
 */
class CommunityActivityLifeCycleCallback private constructor() : Application.ActivityLifecycleCallbacks {
    companion object {
        /**
         * The constructor is private, so this is the only instance, and it receives callbacks only
         * once registered with the Application.
         */
        val instance = CommunityActivityLifeCycleCallback()

        /**
         * Flag to store if any resume() was called. To be used with FalseLogins FF
         */
        var hasActivityBeenResumed = false
            /**
             * Only onActivityResumed writes this, and it only writes true, so once any activity
             * resumes the flag stays true for the life of the process.
             */
            private set

        /**
         * Checking if publishing is possible and [hasActivityBeenResumed] reached, to be used with FalseLogins FF
         */
        fun shouldPublish() =
            !LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.FALSE_LOGINS) || hasActivityBeenResumed

        /**
         * Marks PublishedWithUiAvailable on every call, even when nothing is then published. It
         * returns true only when the user is LoggedIn, shouldPublish() passes and publishAllEvents
         * does not throw. For example, with FALSE_LOGINS on and no activity resumed yet, it
         * returns false without publishing.
         */
        fun publishAllLogs(user: User): Boolean {
            GlobalServices.markerScope.mark(GlobalMarker.PublishedWithUiAvailable, {
                debug()
            })

            if (user is User.LoggedIn && shouldPublish()) {
                // The analytics manager is looked up per account, so the account is built from the
                // logged-in user's bundle.
                val acct = UserAccount(user.bundle)
                try {
                    SalesforceAnalyticsManager.getInstance(acct).publishAllEvents()
                    return true
                } catch (exception: Throwable) {
                    // Any Throwable, Errors included, is logged here, and control falls through to
                    // return false.
                    GlobalServices.logger.e("Failed publishing events")
                }
            }
            return false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Runs before the observer dispatch, so every created activity has its window flag settled
        // first.
        addSnapShotPreventionFlag(activity)

        // Because the V2 check runs on every callback, a change in its result between events can
        // split one activity's events across the two observers.
        if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            ShowLoginActivityObserver.instance.onActivityCreated(activity, savedInstanceState)
        } else {
            // When GlobalServices.biometrics is null, the event reaches no observer on this path.
            GlobalServices.biometrics
                ?.biometricLifecycleObserver
                ?.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            ShowLoginActivityObserver.instance.onActivityStarted(activity)
        } else {
            GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Set before dispatch and for any activity, whether or not biometrics is involved.
        hasActivityBeenResumed = true

        if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            ShowLoginActivityObserver.instance.onActivityResumed(activity)
        } else {
            GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityResumed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            ShowLoginActivityObserver.instance.onActivityPaused(activity)
        } else {
            GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityPaused(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            ShowLoginActivityObserver.instance.onActivityStopped(activity)
        } else {
            GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityStopped(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            ShowLoginActivityObserver.instance.onActivitySaveInstanceState(activity, outState)
        } else {
            GlobalServices.biometrics?.biometricLifecycleObserver?.onActivitySaveInstanceState(activity, outState)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            ShowLoginActivityObserver.instance.onActivityDestroyed(activity)
        } else {
            GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityDestroyed(activity)
        }
    }

    /**
     * FLAG_SECURE is set only when the facade's snapshot detection and the SNAPSHOT_DETECTION
     * feature flag are both on. Otherwise it is cleared, so an activity created while either is
     * off can be captured on screen.
     */
    private fun addSnapShotPreventionFlag(activity: Activity) {
        if (GlobalServices.facade.snapshotDetection.enabled &&
            LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.SNAPSHOT_DETECTION)){
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            // make sure to remove FLAG_SECURE when snapshot detection is off
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

    }
}
