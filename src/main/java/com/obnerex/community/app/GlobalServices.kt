/*
 * Backs each service with a Bound delegate, which remembers the application it built its value for
 * and builds it again when a different one is bound. bind must run before any service is read,
 * because every read goes through the lateinit application and throws while it is unset. Besides
 * the services, the object launches coroutines in BackgroundScope and opens the main screen.
 */
package com.obnerex.community.app

import android.app.Application
import android.content.Context
import android.content.Intent
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.data.Logger
import com.obnerex.community.data.LoggerImpl
import com.obnerex.community.enhanceddomain.EnhancedDomainManager
import com.obnerex.community.facade.FacadeRepository
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.MarkerScopeImpl
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import com.obnerex.community.push.MarketingCloudManager
import com.obnerex.community.push.PushNotificationsManager
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sdk.AuthConfigUpdater
import com.obnerex.community.sdk.DevActionManager
import com.obnerex.community.sdk.LoginServerManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CallWithNetworkRequest
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.NetworkConnectivityServiceImpl
import com.obnerex.community.webview.WebkitManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.auth.HttpAccess
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * The services of the running application. Each one is made from the bound application when first
 * used, and made again after another application is bound.
 */
object GlobalServices {
    lateinit var application: Application
        private set

    fun bind(application: Application) {
        this.application = application
    }

    /**
     * getValue is synchronized on the delegate, so threads reading the same service build it at
     * most once per bound application.
     */
    private class Bound<T>(private val create: (Application) -> T) : ReadOnlyProperty<Any?, T> {
        private var owner: Application? = null
        private var value: T? = null

        @Synchronized
        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // Compares by reference: the first read (owner null) and the first read after binding
            // another application build a new value, and the old one is simply dropped. Because
            // owner, not value, decides this, a null result such as biometrics is cached too and
            // not rebuilt on each read.
            if (owner !== application) {
                value = create(application)
                owner = application
            }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }
    }

    private fun <T> bound(create: (Application) -> T) = Bound(create)

    /**
     * Not bound: each read goes straight to AppServices.facade.
     */
    val facade: FacadeCompat get() = AppServices.facade
    val logger: Logger by bound { LoggerImpl(it) }
    /**
     * Only the Lazy wrapper is made per application; the logger is read when its value is first
     * used, and that Lazy keeps it from then on.
     */
    val lazyLogger: Lazy<Logger> by bound { lazy { logger } }
    val markerScope: MarkerScope<GlobalMarker> by bound { MarkerScopeImpl(logger) }
    val userManager: CommunityUserManager by bound { CommunityUserManager(it) }
    /**
     * DevActionManager is built only when value is first read, not when the property is.
     */
    val lazyDevActionManager: Lazy<DevActionManager> by bound { lazy { DevActionManager(it) } }
    val prominentDisclosureManager by bound { ProminentDisclosureManager(it) }
    val webkitManager by bound { WebkitManager() }
    val marketingCloudManager by bound { MarketingCloudManager(it) }
    val enhancedDomainManager by bound { EnhancedDomainManager() }
    val authConfigUpdater by bound { AuthConfigUpdater() }
    val drawerManager by bound { DrawerManager(it) }
    val upgradeManager by bound { UpgradeManager(it) }
    val pushNotificationsManager by bound { PushNotificationsManager() }
    val networkConnectivity: NetworkConnectivity by bound {
        NetworkConnectivityServiceImpl().getNetworkConnectivityService(it)
    }
    /**
     * Built from the SDK manager singleton rather than from the bound application.
     */
    val loginServerManager by bound { LoginServerManager(sdkManager()) }
    val facadeManager by bound { FacadeManager(FacadeRepository(it.facadeDataStore)) }
    val okHttpRestService by bound { CallWithNetworkRequest(HttpAccess.DEFAULT.okHttpClient) }
    val biometrics: Biometrics? by bound { Biometrics.create(it) }
    internal val showLoginActivityObserver by bound { ShowLoginActivityObserver() }

    fun sdkManager(): SalesforceSDKManager = SalesforceSDKManager.getInstance()

    /**
     * Launched in BackgroundScope, so the job outlives any screen; only the returned Job can
     * cancel it.
     */
    fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = BackgroundScope.launch(block = block)

    /**
     * Collects the flow only for its side effects; each value is dropped.
     */
    fun globalCollect(flow: Flow<*>): Job = BackgroundScope.launch { flow.collect() }

    /** Opens the main screen, on [url] when one is given. */
    fun Context.startMainActivity(clearTask: Boolean, url: String?, newTask: Boolean) {
        // newTask is needed when the context is not an activity; clearTask only takes effect
        // together with FLAG_ACTIVITY_NEW_TASK.
        startActivity(Intent(this, CommunitiesWebviewActivity::class.java).apply {
            if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (clearTask) addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            url?.let { putExtra(CommunitiesWebviewActivity.EXTRA_URL, it) }
        })
    }
}
