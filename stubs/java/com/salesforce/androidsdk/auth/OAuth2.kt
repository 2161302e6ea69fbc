/* Stand-in for the sign-in library's OAuth values: the token response of a finished sign-in. */
package com.salesforce.androidsdk.auth

object OAuth2 {
    enum class LogoutReason { USER_LOGOUT }

    /** The parameters of the callback URL; those it does not name are kept as additional values. */
    class TokenEndpointResponse(params: Map<String, String>) {
        val authToken = params[ACCESS_TOKEN]
        val instanceUrl = params[INSTANCE_URL]
        val communityId = params[COMMUNITY_ID]
        val communityUrl = params[COMMUNITY_URL]
        val email = params[EMAIL]
        // The identity URL ends with /<org id>/<user id>.
        private val idSegments = params[ID].orEmpty().trimEnd('/').split('/')
        val userId = idSegments.getOrNull(idSegments.size - 1)
        val orgId = idSegments.getOrNull(idSegments.size - 2)
        val additionalOauthValues = params - setOf(ACCESS_TOKEN, INSTANCE_URL, COMMUNITY_ID, COMMUNITY_URL, EMAIL, ID)
    }

    private const val ACCESS_TOKEN = "access_token"
    private const val INSTANCE_URL = "instance_url"
    private const val COMMUNITY_ID = "community_id"
    private const val COMMUNITY_URL = "community_url"
    private const val EMAIL = "email"
    private const val ID = "id"
}
