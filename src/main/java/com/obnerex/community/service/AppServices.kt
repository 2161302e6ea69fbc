/*
 * Holds the app-wide services created at startup and forwards feature-flag calls to the flags
 * service. The bind calls must run in order. bindAndroid comes before bindFacade, which reads the
 * site table. bindFacade comes before bindAppServices, which reads the facade's connected app. Any
 * property or forwarding call used before its bind throws UninitializedPropertyAccessException,
 * because the fields are lateinit.
 */
package com.obnerex.community.service

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.FeatureFlagsService
import com.obnerex.community.featureflags.FeatureFlagsServiceImpl
import com.obnerex.community.lifecyclecallback.CommunityActivityLifeCycleCallback
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.sites.CommunityType
import com.obnerex.community.sites.Sites
import com.obnerex.community.sites.SitesImpl
import com.obnerex.community.sites.data.SiteQueries
import com.obnerex.community.update.NoOpVersionUpdateManager
import com.obnerex.community.update.VersionUpdateConfigModel
import com.obnerex.community.update.VersionUpdateManager
import com.obnerex.community.update.VersionUpdateManagerImpl
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import kotlinx.serialization.json.JsonElement

/** The services bound at start: feature flags, sites and the facade. */
object AppServices : FeatureFlagsService {
    /**
     * Set by bindFeatureFlags; featureFlags, updateGaterFlags and isFlagsCacheAvailable all read
     * it.
     */
    lateinit var featureFlagsService: FeatureFlagsServiceImpl
        private set
    lateinit var sites: Sites
        private set
    lateinit var facade: FacadeCompat
        private set
    private lateinit var siteQueries: SiteQueries

    override val featureFlags: Map<FeatureFlagName, Boolean> get() = featureFlagsService.featureFlags

    override fun updateGaterFlags(flags: Map<String, JsonElement>) = featureFlagsService.updateGaterFlags(flags)

    fun isFlagsCacheAvailable() = featureFlagsService.isCacheAvailable()

    fun bindFeatureFlags(application: Application, scopes: Set<FeatureFlagName>) {
        featureFlagsService = FeatureFlagsServiceImpl(application, scopes)
    }

    /** Opens the sites of the device, and publishes the user's events when the app goes to the background. */
    fun bindAndroid(application: Application, owner: LifecycleOwner) {
        // Opens the sites.db database, creating it with the one-table schema of SiteQueries if
        // needed.
        siteQueries = SiteQueries(AndroidSqliteDriver(SiteQueries.Schema, application, "sites.db"))
        // Sites and the bindFacade check below share this one SiteQueries instance, so both work
        // on the same table.
        sites = SitesImpl(siteQueries)
        // Each time the owner stops, passes the current user, guest or signed in, to
        // publishAllLogs.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                CommunityActivityLifeCycleCallback.publishAllLogs(GlobalServices.userManager.getUser())
            }
        })
    }

    /** Keeps the facade and makes its community server the active site when it is not yet among the sites. */
    fun bindFacade(facade: FacadeCompat) {
        // The publisher's community server is activated only when no stored site has its URL. A
        // site the user already has, active or not, is left as it is, and other build types
        // activate nothing.
        this.facade = facade
        (facade.buildTypeX as? BuildTypeX.Publisher)?.communityServer?.takeIf { server ->
            siteQueries.selectAll().executeAsList().none { it.url == server.url }
        }?.let { server ->
            activateSite(server.url, if (server.isLwr) CommunityType.LWR else CommunityType.Aura)
        }
    }

    /** Gives the sign-in the facade's connected app. */
    fun bindAppServices() {
        GlobalServices.sdkManager().apply {
            clientId = facade.connectedApp.consumerKey
            callbackUrl = facade.connectedApp.callbackUrl
        }
    }

    /** Makes the site of [url] the only active one, adding it when it is new. */
    fun activateSite(url: String, communityType: CommunityType) = siteQueries.activate(url, communityType.name)

    fun getNoOpVersionUpdateManager(): VersionUpdateManager = NoOpVersionUpdateManager

    fun getVersionUpdateManager(
        config: VersionUpdateConfigModel,
        markerScope: MarkerScope<GlobalMarker>,
        userManager: CommunityUserManager,
    ): VersionUpdateManager = VersionUpdateManagerImpl(config)
}
