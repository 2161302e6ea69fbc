/*
 * Points the sign-in library's login server at the current community URL and keeps it in step as
 * the URL changes.
 */
package com.obnerex.community.sdk

import com.obnerex.community.data.Logger
import com.obnerex.community.scopes.BackgroundScope
import com.salesforce.androidsdk.app.SalesforceSDKManager
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Keeps the login server of the sign-in equal to the current community URL. */
class LoginServerManager(private val sdkManager: SalesforceSDKManager) {
    fun bind(lazyLogger: Lazy<Logger>) {
        val communityUrl = CurrentCommunityUrlManager.currentCommunityUrl
        // Set at once so the server is right before the collector starts. The check below then
        // skips the log for an unchanged URL.
        sdkManager.loginServer = communityUrl.value.toString()
        communityUrl.onEach { url ->
            if (sdkManager.loginServer != url.toString()) {
                sdkManager.loginServer = url.toString()
                lazyLogger.value.i("The login server is now $url")
            }
        }.launchIn(BackgroundScope)
    }
}
