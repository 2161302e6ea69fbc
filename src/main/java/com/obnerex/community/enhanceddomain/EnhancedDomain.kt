package com.obnerex.community.enhanceddomain

import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.auth.HttpAccess
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Finds out whether the active community moved to another domain, which its address redirects to. */
class EnhancedDomainManager(client: OkHttpClient = HttpAccess.DEFAULT.okHttpClient) {
    private val client = client.newBuilder().followRedirects(false).followSslRedirects(false).build()

    /** Makes the site on the new domain the active one and returns true; false when it did not move. */
    suspend fun updateActiveSite(): Boolean = withContext(Dispatchers.IO) {
        val site = AppServices.sites.active.value ?: return@withContext false
        val siteUri = URI(site.url)
        val target = client.newCall(Request.Builder().url(site.url).build()).execute().use { response ->
            response.header("Location")?.takeIf { response.isRedirect }?.let { siteUri.resolve(it) }
        }
        if (target == null || target.host.equals(siteUri.host, ignoreCase = true)) return@withContext false
        AppServices.activateSite(URI(target.scheme, target.authority, siteUri.path, null, null).toString(), site.communityType)
        true
    }
}

/** Whether the active site moved to another domain; an unreachable site fails the flow. */
fun updateActiveSiteFlow(manager: EnhancedDomainManager): Flow<Boolean> = flow { emit(manager.updateActiveSite()) }
