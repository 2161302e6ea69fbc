/* Stand-in for the sign-in library's account: the values of a signed-in user, kept in a Bundle. */
package com.salesforce.androidsdk.accounts

import android.os.Bundle

class UserAccount(bundle: Bundle) {
    private val bundle = Bundle(bundle)

    val userId: String? = bundle.getString(USER_ID)
    val orgId: String? = bundle.getString(ORG_ID)
    val email: String? = bundle.getString(EMAIL)
    val authToken: String? = bundle.getString(AUTH_TOKEN)
    val instanceServer: String? = bundle.getString(INSTANCE_SERVER)
    val communityId: String? = bundle.getString(COMMUNITY_ID)
    val communityUrl: String? = bundle.getString(COMMUNITY_URL)
    val additionalOauthValues: Map<String, String> = bundle.getBundle(ADDITIONAL_OAUTH_VALUES)
        ?.let { values -> values.keySet().associateWith { values.getString(it).orEmpty() } }
        ?: emptyMap()

    /**
     * Returns every key it was given, even ones without a field; the library's account builds its
     * bundle from its own fields.
     */
    fun toBundle() = Bundle(bundle)

    companion object {
        const val USER_ID = "userId"
        const val ORG_ID = "orgId"
        const val EMAIL = "email"
        const val AUTH_TOKEN = "authToken"
        const val INSTANCE_SERVER = "instanceServer"
        const val COMMUNITY_ID = "communityId"
        const val COMMUNITY_URL = "communityUrl"
        const val ADDITIONAL_OAUTH_VALUES = "additionalOauthValues"
    }
}
