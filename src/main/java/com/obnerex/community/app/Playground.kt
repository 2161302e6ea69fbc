package com.obnerex.community.app

import android.app.Application
import android.content.Context
import com.obnerex.community.service.AppServices
import com.obnerex.community.sites.CommunityType
import kotlinx.coroutines.flow.first

private const val PLAYGROUND_PREFS = "playground"
private const val PICKED_COMMUNITY = "picked_community"
private const val PICKED_COMMUNITY_TYPE = "picked_community_type"

private fun Context.playgroundPrefs() = getSharedPreferences(PLAYGROUND_PREFS, Context.MODE_PRIVATE)

/** The playground build, where the user picks the community: the pick is kept on the device. */
object PlaygroundManager {
    /** Keeps the kept pick equal to the active site. */
    suspend fun checkInSync() {
        AppServices.sites.active.first()?.let { site ->
            GlobalServices.application.playgroundPrefs().edit()
                .putString(PICKED_COMMUNITY, site.url)
                .putString(PICKED_COMMUNITY_TYPE, site.communityType.name)
                .apply()
        }
    }
}

/** Makes the kept pick the active site when no site is active. */
class Playground(application: Application) {
    init {
        val prefs = application.playgroundPrefs()
        val picked = prefs.getString(PICKED_COMMUNITY, null)
        if (picked != null && AppServices.sites.active.value == null) {
            AppServices.activateSite(picked, CommunityType.valueOf(prefs.getString(PICKED_COMMUNITY_TYPE, null) ?: CommunityType.Aura.name))
        }
    }
}
