package com.obnerex.community.sites

import com.obnerex.community.sites.data.SiteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The communities kept on the device, at most one of them active. */
interface Sites {
    val active: StateFlow<Site?>
    val cachedSite: Site?
    fun allSites(): Flow<List<Site>>

    /** The community type of the active site; null when no site is active. */
    val currentSiteType: CommunityType? get() = active.value?.communityType
}

data class Site(val id: Long, val url: String, val communityType: CommunityType, val isActive: Boolean)

enum class CommunityType(val markerName: String) { Aura("AURA"), LWR("CLWR") }

fun SiteEntity.toSite() = Site(id, url, CommunityType.valueOf(communityType), isActive)
