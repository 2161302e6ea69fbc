/* Stand-in for the sign-in library's login screen: shows the login page of the login server in a web
 * view and ends with the signed-in account. */
package com.salesforce.androidsdk.ui

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.salesforce.androidsdk.R
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.ClientManager

open class LoginActivity : AppCompatActivity(), OAuthWebviewHelper.OAuthWebviewHelperEvents {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sf__login)
        val webView = findViewById<WebView>(R.id.sf__oauth_webview)
        getOAuthWebviewHelper(this, SalesforceSDKManager.getInstance().loginOptions(), webView, savedInstanceState)
            .loadLoginPage()
    }

    open fun getOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents,
        loginOptions: ClientManager.LoginOptions,
        webView: WebView,
        savedInstanceState: Bundle?
    ): OAuthWebviewHelper = OAuthWebviewHelper(this, callback, loginOptions, webView, savedInstanceState)

    override fun loadingLoginPage(loginUrl: String) {}

    /**
     * The account is ignored and the screen just closes; the library's login screen acts on the
     * signed-in account before it closes.
     */
    override fun finish(userAccount: UserAccount?) {
        finish()
    }
}
