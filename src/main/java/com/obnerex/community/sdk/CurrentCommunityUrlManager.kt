/*
 * Tracks the current community URL as a StateFlow derived from the active site. The flow is
 * rebuilt whenever AppServices holds a new Sites instance. When no site is active, the URL falls
 * back to the facade's publisher community server, or to an empty URI.
 */
package com.obnerex.community.sdk

import android.content.Context
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.scopes.PlayPubScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.sites.Site
import com.obnerex.community.sites.Sites
import java.net.URI
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The URL of the community the app shows: the active site's, or else the facade's community server. */
object CurrentCommunityUrlManager {
    private var sites: Sites? = null
    private lateinit var url: StateFlow<URI>

    val currentCommunityUrl: StateFlow<URI>
        @Synchronized get() {
            val current = AppServices.sites
            // Compares by identity, so the flow is rebuilt only for a new Sites object. The
            // synchronized getter keeps two callers from building two flows.
            if (sites !== current) {
                sites = current
                // The first value comes from the active site right away, so reads never wait for
                // the flow to start.
                url = current.active.map { it.communityUrl() }
                    .stateIn(PlayPubScope, SharingStarted.Eagerly, current.active.value.communityUrl())
            }
            return url
        }

    fun getCurrentCommunityUrl(): URI = currentCommunityUrl.value

    /** Keeps the URL of the community a user signed in to. */
    fun updatePreviousCommunityUrl() {
        GlobalServices.application.getSharedPreferences("community", Context.MODE_PRIVATE).edit()
            .putString("previous_community_url", getCurrentCommunityUrl().toString())
            .apply()
    }

    private fun Site?.communityUrl() =
        URI(this?.url ?: (GlobalServices.facade.buildTypeX as? BuildTypeX.Publisher)?.communityServer?.url.orEmpty())
}
