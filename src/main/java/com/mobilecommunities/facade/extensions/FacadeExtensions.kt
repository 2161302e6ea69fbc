package com.mobilecommunities.facade.extensions

import com.salesforce.mysalesforce.facade.api.AppTypeCompat
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.ServerCompat

/** A publisher app is built for its one community; a playground app lets the user pick one. */
sealed class BuildTypeX {
    object Playground : BuildTypeX()
    data class Publisher(val communityServer: ServerCompat) : BuildTypeX()
}

/** Publisher with its first server; without one, or for a playground app, Playground. */
val FacadeCompat.buildTypeX: BuildTypeX
    get() = servers.firstOrNull()?.takeIf { appType == AppTypeCompat.PUBLISHER }?.let { BuildTypeX.Publisher(it) }
        ?: BuildTypeX.Playground

fun FacadeCompat.isPlayground() = buildTypeX is BuildTypeX.Playground

/** Whether the community server is a Lightning Web Runtime site. */
val FacadeCompat.isLWR: Boolean get() = (buildTypeX as? BuildTypeX.Publisher)?.communityServer?.isLwr == true
