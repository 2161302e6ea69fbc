/*
 * Builds one text report from the app's local logs. A metadata block comes first, describing the
 * build type, community and auth state. Each SalesforceLogger component's file log follows, and
 * reading a log removes its file, so each call drains what it returns. consumeUnified runs the
 * work on the file coroutine context. It drops the smartsync and smartstore components, puts a
 * start header on each log, and trims the whole set to the byte budget before joining.
 */
package com.obnerex.community.feedback

import android.app.Application
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.mobilecommunities.facade.extensions.isPlayground
import com.obnerex.community.scopes.FileScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import java.util.Locale
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class CommunityLocalLogConsumer(
    private val application: Application,
    private val facade: FacadeCompat,
    private val userManager: CommunityUserManager,
) : LocalLogConsumer {

    /**
     * A null component list gives an empty list. Components with a null logger, or whose read
     * fails or yields null, are left out.
     */
    private suspend fun consumeLogs(): List<LocalLog> = withContext(FileScope.coroutineContext) {
        SalesforceLogger.getComponents()?.mapNotNull { component ->
            SalesforceLogger.getLogger(component, application)?.localLog(component)
        } ?: emptyList()
    }

    /**
     * Any exception becomes null, so one failing component cannot abort the rest of the
     * collection.
     */
    private fun SalesforceLogger.localLog(component: String): LocalLog? =
        runCatching {
            // Lines are joined with newlines, so ["a", "b"] becomes "a\nb". The log file is
            // removed as it is read.
            fileLogger.readAndRemoveFileAsList()?.joinToString("\n")?.let {
                LocalLog(
                    name = component,
                    data = it,
                )
            }
        }.getOrElse { null }

    private suspend fun metadataLogs(): List<LocalLog> {
        val isPlayground = facade.isPlayground()
        // Playground builds suspend for the first emission of the active site and use its URL.
        // Publisher builds use the fixed community server URL.
        val communityUrl = when (val buildType = facade.buildTypeX) {
            is BuildTypeX.Playground -> AppServices.sites.active.first()?.url ?: "No community set"
            is BuildTypeX.Publisher -> buildType.communityServer.url.toString()
        }
        val userState = userManager.authState
        // The same build-type split applies to the id. Publisher builds read it from the rest
        // client's client info.
        val communityId = when (facade.buildTypeX) {
            is BuildTypeX.Playground -> AppServices.sites.active.first()?.id ?: "No community set"
            is BuildTypeX.Publisher -> userManager.restClient.clientInfo.communityId
        }
        // trimMargin strips everything up to each "|", giving a single log named "Metadata".
        return listOf(
            LocalLog(
                "Metadata",
                """
            |Build commit: 1bce4b97f
            |Is playground: $isPlayground
            |Community URL: $communityUrl
            |Is build local: true
            |Build user: null
            |Build date: 2025-05-28T06:02:46.708550433Z
            |User state: $userState
            |Community id: $communityId
            |
                """.trimMargin(),
            ),
        )
    }
    override suspend fun consumeUnified(maxBytesFromEnd: Int?): String = withContext(FileScope.coroutineContext) {
        StringBuilder()
            .apply {
                // Metadata goes before the component logs. Names are compared lowercased, so
                // "SmartStore" is dropped too. Each log gets its "--- START LOG: name" header
                // before truncation, so headers count toward the byte budget.
                metadataLogs()
                    .plus(consumeLogs())
                    .filter { it.name.lowercase(Locale.US) !in arrayOf("smartsync", "smartstore") }
                    .map { log ->
                        LocalLog(
                            name = log.name,
                            data = "--- START LOG: ${log.name}\n" +
                                "${log.data}\n",
                        )
                    }
                    .proportionalTruncateFromEnd(maxBytesFromEnd)
                    .forEach { append(it.data) }
            }
            .toString()
    }

}
