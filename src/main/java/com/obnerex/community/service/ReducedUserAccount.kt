package com.obnerex.community.service

import java.net.URI

data class ReducedUserAccount(
    val authToken: String?,
    val communityUrl: String?,
    val instanceServer: String?,
    val additionalOauthValues: Map<String, String>
) {
    /**
     * Returns "https://" plus the host of [communityUrl], null if it has no host,
     * or [communityUrl] itself if it can't be parsed.
     */
    internal val host: String?
        get() {
            return try {
                URI.create(communityUrl).host?.let { "https://$it" }
            } catch (e: Throwable) {
                communityUrl
            }
        }
}
