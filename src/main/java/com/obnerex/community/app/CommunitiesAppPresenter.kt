/*
 * Runs the app's startup sequence and handles the user's account after an app upgrade. onCreate
 * starts crash reporting and Firebase, then binds the global and app services. It reads the facade
 * and waits for the user synchronously, sets up community security, and then launches the
 * remaining work in the background. The facade repository and the previously active community URL
 * are both captured during onCreate and used later. cleanAndBindFacade relies on the repository.
 * handleUserAccountAtAppUpgrade compares the current URL with the previous one to decide whether
 * to log the user out or register push again. On an upgrade, the facade is rebound before the
 * account is handled.
 */
package com.obnerex.community.app

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import androidx.lifecycle.ProcessLifecycleOwner
import com.bugsnag.android.Bugsnag
import com.google.firebase.FirebaseApp
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.ailtn.logForever
import com.obnerex.community.bugsnag.BugSnagConfiguration
import com.obnerex.community.extensions.communitySecurityUiCustomization
import com.obnerex.community.facade.FacadeRepository
import com.obnerex.community.facade.FacadeSerializer
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.FeatureFlagsService
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.lifecyclecallback.CommunityActivityLifeCycleCallback
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.setColdStart
import com.obnerex.community.model.User
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sdk.CommunityDevInfoActivity
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.sharedcookie.SharedCookieActivity
import com.obnerex.community.uri.domain
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.push.PushMessaging
import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Data store that persists the facade app metadata in "facade.pb".
 */
internal val Context.facadeDataStore: DataStore<FacadeV3.MobilePublisherAppMetadata> by dataStore(
    fileName = "facade.pb",
    serializer = FacadeSerializer
)

class CommunitiesAppPresenter(private val application: Application) {

    // Holds the URL of the site that was active at startup, before any upgrade handling runs. When
    // it stays null, the community URL is treated as unchanged.
    var previousCommunityUrl: URI? = null

    // Assigned in onCreate before any upgrade coroutine is launched; cleanAndBindFacade reads it.
    lateinit var facadeRepository: FacadeRepository

    fun onCreate() {

        // Bugsnag starts first, so exceptions thrown by the remaining startup steps can be
        // reported.
        Bugsnag.start(application, BugSnagConfiguration().getConfiguration(application))

        // The elapsed time from here to the marker calls is passed as the duration for the
        // AppColdStart and NativeLoad markers.
        val start = System.currentTimeMillis()

        FirebaseApp.initializeApp(application)

        GlobalServices.bind(application)

        AppServices.bindFeatureFlags(
            application,
            FeatureFlagsService.featureFlagScopes
        )

        AppServices.bindAndroid(application, ProcessLifecycleOwner.get())

        facadeRepository = FacadeRepository(application.facadeDataStore)

        // Captures the active site URL before upgrade handling can change it.
        initPreviouslyRunningCommunityUrl()

        // Blocks the calling thread until the runtime facade is read and bound. Later steps, such
        // as bindAppServices and reads of GlobalServices.facade, come after it.
        runBlocking {
            AppServices.bindFacade(
                facadeRepository.getRuntimeFacade(true) { application.onError() }
            )
        }

        AppServices.bindAppServices()

        // Blocks until session updates have started and the user is ready, so CommunitySecurity is
        // given a resolved user session.
        runBlocking {
            GlobalServices.userManager.startSessionUpdates()
            GlobalServices.userManager.awaitUserReady()

            setupCommunitySecurity()
        }

        // Feature flags are loaded without blocking startup.
        GlobalServices.globalLaunch {
            AppServices.featureFlagsService.loadOrForceFetch()
        }

        val time = System.currentTimeMillis() - start

        GlobalServices.markerScope.mark(GlobalMarker.ProcessCreated)
        GlobalServices.markerScope.start(
                GlobalMarker.AppColdStart,
                time
        ) { setColdStart(true) }
        GlobalServices.markerScope.start(GlobalMarker.NativeLoad, time)

        GlobalServices.drawerManager.install()
        // Each non-null account emitted by sessionUpdates updates the previous community URL. A
        // null account, when no one is signed in, is ignored.
        GlobalServices.globalCollect(
            GlobalServices.userManager.sessionUpdates.onEach { userAccount ->
                if(userAccount!=null) {
                    CurrentCommunityUrlManager.updatePreviousCommunityUrl()
                }
            }
        )

        GlobalServices.upgradeManager.logForever()

        application.registerActivityLifecycleCallbacks(CommunityActivityLifeCycleCallback.instance)

        // onUpgrade suspends until the first value of upgradeSharedFlow arrives. It is launched
        // before upgrade() is started.
        GlobalServices.globalLaunch {
            onUpgrade()
        }

        GlobalServices.globalLaunch {
            GlobalServices.upgradeManager.upgrade()
        }

        // Marketing Cloud setup runs only when the facade lists Marketing Cloud pushes, and only
        // when there is a current site type. A null site type logs a verbose message instead.
        if (GlobalServices.facade.marketingCloudPushes.isNotEmpty()) {
            BackgroundScope.launch {
                AppServices.sites.currentSiteType?.let { currentSiteType ->
                    GlobalServices.pushNotificationsManager
                        .initializeSDK(GlobalServices.application, currentSiteType.name)
                        .onFailure { throwable ->
                            GlobalServices.logger.d("MarketingCloud SDK not initialized with error $throwable")
                        }
                    // The CDP bridge id is requested even if SDK initialization reported a
                    // failure. Each failure is only logged.
                    GlobalServices.pushNotificationsManager
                        .getCDPBridgeId()
                        .onFailure { throwable ->
                            GlobalServices.logger.d("MarketingCloud SDK initialized but did not get CDPBridgeId with error $throwable")
                        }
                } ?: GlobalServices.logger.v("MarketingCloud SDK not initialized because the current site is Inactive")
            }
        }
        GlobalServices.networkConnectivity.logForever()
        // Playground sync and setup run only for the Playground build type.
        if (GlobalServices.facade.buildTypeX is BuildTypeX.Playground) {
            BackgroundScope.launch {
                PlaygroundManager.checkInSync()
                Playground(GlobalServices.application)
            }
        }

        // Read the current community URL once, early, so it gets initialized at start.
        CurrentCommunityUrlManager.currentCommunityUrl.value

        GlobalServices.loginServerManager.bind(GlobalServices.lazyLogger)
    }

    /**
     * Waits for the upgrade versions and, on a real upgrade, rebinds the facade and
     * handles the user account. Upgrading from before 9.1 logs the user out.
     */
    private suspend fun onUpgrade() {
        // Only the first (oldVersion, newVersion) pair is handled. For example, old 0 and new 5
        // logs the user out, old 3 and new 4 rebinds the facade and handles the account, and old 4
        // and new 4 does nothing.
        GlobalServices.upgradeManager.upgradeSharedFlow.first().let { (oldVersion, newVersion) ->
            if (oldVersion == 0) {
                // From before 9.1 just logout
                GlobalServices.logger.w(
                    "This app is upgrading from before 9.1 to $newVersion. The user will be logged out."
                )
                GlobalServices.userManager.logout(logoutAllCommunities = false, logoutReason = CommunityLogoutReason(OAuth2.LogoutReason.USER_LOGOUT))
            } else if(oldVersion < newVersion) {
                // The facade is cleaned and rebound before the account is handled. The facade
                // manager update is launched separately after that.
                runBlocking { cleanAndBindFacade() }
                handleUserAccountAtAppUpgrade(GlobalServices.userManager)
                GlobalServices.globalLaunch {
                    GlobalServices.facadeManager.update()
                }
            }
        }
    }

    /**
     * Clears the stored facade, reads it again and rebinds the app services with it.
     */
    private suspend fun cleanAndBindFacade() {
        GlobalServices.logger.i("App was upgraded, reading facade file ")
        // Cleaned before `getRuntimeFacade` reads it again
        facadeRepository.cleanFacade()
        // Rebinds the newly read facade and then rebinds the app services, in the same order as
        // onCreate.
        AppServices.bindFacade(
            facadeRepository.getRuntimeFacade(false) { application.onError() }
        )
        AppServices.bindAppServices()
    }

    private fun setupCommunitySecurity() {
        CommunitySecurity.init(
            GlobalServices.application,
            GlobalServices.userManager,
            GlobalServices.okHttpRestService,
            GlobalServices.facade.securitySDK.communitySecurityUiCustomization(application),
            CommunityDevInfoActivity::class.java,
            SharedCookieActivity::class.java,
        )
        CommunitySecurity.setSession(GlobalServices.userManager.getUser())
    }

    /**
     * Take any actions needed, at app upgrade, on the user account.
     * If the community URL changed, the user is logged out; otherwise push is registered again.
     */
    suspend fun handleUserAccountAtAppUpgrade(
        userManager: CommunityUserManager
    ) {
        // Only a logged-in user is acted on; any other user state returns at once.
        if (userManager.getUser() !is User.LoggedIn) return
        try {
            if (isCommunityUrlDomainChanged()) {
                userManager.logout(logoutAllCommunities = false, logoutReason = CommunityLogoutReason(OAuth2.LogoutReason.USER_LOGOUT))
                return
            }
            onUpgradeReRegisterPush(userManager.getUser())
        } catch (t: Throwable) {
            GlobalServices.logger.e("Firebase registration failed on upgrade")
        }
    }

    // Whether the current community URL differs in domain or path from the one active before the upgrade.
    suspend fun isCommunityUrlDomainChanged(): Boolean {
        // With no active site recorded at startup, the URL counts as unchanged.
        val previous = previousCommunityUrl ?: return false
        val currentCommunityUrl = CurrentCommunityUrlManager.getCurrentCommunityUrl()

        return currentCommunityUrl.domain() != previous.domain() ||
            currentCommunityUrl.path != previous.path
    }

    fun initPreviouslyRunningCommunityUrl() {
        runBlocking {
            // Uses only the first emission of the site list. If several sites are active, the last
            // one in the list is kept.
            AppServices.sites.allSites().first().forEach {
                if (it.isActive) {
                    previousCommunityUrl = URI(it.url)
                }
            }
        }
    }

    fun onUpgradeReRegisterPush(user: User): Boolean {
        // Push is registered again only while the PR_ON_UPGRADE flag is false. The function
        // returns true only if unregistering, clearing and registering all succeed.
        return if (!LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.PR_ON_UPGRADE)) {
            if (user is User.LoggedIn) {
                try {
                    GlobalServices.markerScope.mark(GlobalMarker.PushRegisteredOnUpgrade)
                    val account = UserAccount(user.bundle)
                    // The old registration is unregistered and its stored info cleared before
                    // registering, so the account is registered anew.
                    PushMessaging.unregister(application, account, true)
                    PushMessaging.clearRegistrationInfo(application, account)
                    PushMessaging.register(application, account)
                    true
                } catch (t: Throwable) {
                    GlobalServices.logger.e("Firebase registration failed on upgrade")
                    false
                }
            } else false
        } else {
            GlobalServices.markerScope.mark(GlobalMarker.PushNotRegisteredOnUpgrade)
            false
        }
    }
}
