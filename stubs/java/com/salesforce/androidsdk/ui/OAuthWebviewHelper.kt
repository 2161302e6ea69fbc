/* Stand-in for the sign-in library's web view helper: loads the authorize page of the login server
 * and ends the sign-in when the page redirects to the callback URL with a token. No server is
 * contacted by this code. */
package com.salesforce.androidsdk.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.rest.ClientManager

/**
 * In this stub, the helper always uses the token flow and builds the account straight from the
 * redirect fragment, taking the user and org ids from the id URL path. The Salesforce Mobile SDK's
 * helper can also use the web server flow, which returns a code exchanged for tokens, and it looks
 * up the user's identity before finishing the sign-in.
 */
open class OAuthWebviewHelper(
    activity: Activity,
    private val callback: OAuthWebviewHelperEvents,
    private val loginOptions: ClientManager.LoginOptions,
    private val webView: WebView,
    savedInstanceState: Bundle?
) {
    interface OAuthWebviewHelperEvents {
        fun loadingLoginPage(loginUrl: String)
        fun finish(userAccount: UserAccount?)
    }

    fun loadLoginPage() {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = makeWebViewClient()
        webView.webChromeClient = makeWebChromeClient()
        clearCookies()
        val url = Uri.parse(loginOptions.loginUrl.trimEnd('/') + "/services/oauth2/authorize").buildUpon()
            .appendQueryParameter("response_type", "token")
            .appendQueryParameter("client_id", loginOptions.oauthClientId)
            .appendQueryParameter("redirect_uri", loginOptions.oauthCallbackUrl)
            .appendQueryParameter("display", "touch")
            .build().toString()
        callback.loadingLoginPage(url)
        webView.loadUrl(url)
    }

    open fun clearCookies() {
        CookieManager.getInstance().removeAllCookies(null)
    }

    open fun makeWebViewClient(): AuthWebViewClient = AuthWebViewClient()

    open fun makeWebChromeClient(): WebChromeClient = WebChromeClient()

    open fun onAuthFlowComplete(tr: OAuth2.TokenEndpointResponse?, nativeLogin: Boolean) {
        callback.finish(tr?.let { UserAccount(it.toBundle()) })
    }

    private fun OAuth2.TokenEndpointResponse.toBundle() = Bundle().apply {
        putString(UserAccount.USER_ID, userId)
        putString(UserAccount.ORG_ID, orgId)
        putString(UserAccount.EMAIL, email)
        putString(UserAccount.AUTH_TOKEN, authToken)
        putString(UserAccount.INSTANCE_SERVER, instanceUrl)
        putString(UserAccount.COMMUNITY_ID, communityId)
        putString(UserAccount.COMMUNITY_URL, communityUrl ?: loginOptions.loginUrl)
        putBundle(UserAccount.ADDITIONAL_OAUTH_VALUES, Bundle().apply { additionalOauthValues.forEach { (k, v) -> putString(k, v) } })
    }

    /** A URL on the callback URL ends the sign-in: with its token, or with none when it has no token. */
    private fun interceptCallback(url: String): Boolean {
        if (loginOptions.oauthCallbackUrl.isEmpty() || !url.startsWith(loginOptions.oauthCallbackUrl)) return false
        val params = Uri.parse(url).encodedFragment.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to Uri.decode(it.substringAfter('=')) }
        onAuthFlowComplete(params["access_token"]?.let { OAuth2.TokenEndpointResponse(params) }, false)
        return true
    }

    open inner class AuthWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            interceptCallback(request.url.toString())

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = interceptCallback(url)
    }
}
