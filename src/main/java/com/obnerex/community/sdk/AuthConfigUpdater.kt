package com.obnerex.community.sdk

import com.salesforce.androidsdk.auth.HttpAccess
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Reads the auth configuration that the current community publishes. */
class AuthConfigUpdater(private val client: OkHttpClient = HttpAccess.DEFAULT.okHttpClient) {
    /** Throws when the community does not give its configuration. */
    fun updateAuthConfig(): AuthConfigUtil.MyDomainAuthConfig? {
        val url = CurrentCommunityUrlManager.getCurrentCommunityUrl().toString().trimEnd('/') + "/.well-known/auth-configuration"
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Auth configuration request failed with ${response.code}")
            return response.body?.string()?.let { AuthConfigUtil.MyDomainAuthConfig(JSONObject(it)) }
        }
    }
}
