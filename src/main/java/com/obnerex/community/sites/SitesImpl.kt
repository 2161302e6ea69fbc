/*
 * Turns SQLDelight site queries into flows of Site values, re-running the query whenever its table
 * changes; the active site is shared as an eager StateFlow, while the full list is a cold flow
 * that each collector runs itself.
 */
package com.obnerex.community.sites

import app.cash.sqldelight.coroutines.asFlow
import com.obnerex.community.scopes.PlayPubScope
import com.obnerex.community.sites.data.SiteQueries
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class SitesImpl(private val siteQueries: SiteQueries) : Sites {
    /**
     * Holds null until the first query result arrives, so a cachedSite read that early keeps null
     * for good.
     */
    override val active: StateFlow<Site?> = siteQueries.selectActive()
        .asFlow()
        .map { it.executeAsOneOrNull()?.toSite() }
        .stateIn(PlayPubScope, SharingStarted.Eagerly, null)

    // Value of the active site at the time of first access.
    override val cachedSite: Site? by lazy { active.value }

    override fun allSites(): Flow<List<Site>> = siteQueries.selectAll()
        .asFlow()
        .map { it.executeAsList() }
        .map {
            it.map { it.toSite() }
        }
}
