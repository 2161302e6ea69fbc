package com.obnerex.community.webview

import android.net.Uri
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.CurrentCommunityUrlManager

/**
 * Sends the links of the login page that leave the community, or the web, outside the app; the
 * callback URL and in-page schemes stay in the web view.
 */
class OverrideLoginUrlLoadingManager(private val activity: CommunitiesLoginActivity) {
    fun shouldOverrideUrlLoading(url: String): Boolean {
        val sdk = GlobalServices.sdkManager()
        if (sdk.callbackUrl.isNotEmpty() && url.startsWith(sdk.callbackUrl)) return false
        val uri = Uri.parse(url)
        if (uri.scheme in IN_PAGE_SCHEMES) return false
        val appHosts = setOf(CurrentCommunityUrlManager.getCurrentCommunityUrl().host, Uri.parse(sdk.loginServer).host)
        if (uri.scheme in WEB_SCHEMES && uri.host in appHosts) return false
        activity.customTabsManager.openUrl(uri)
        return true
    }

    private companion object {
        val WEB_SCHEMES = setOf<String?>("http", "https")
        val IN_PAGE_SCHEMES = setOf<String?>("about", "javascript", "data", "blob")
    }
}
