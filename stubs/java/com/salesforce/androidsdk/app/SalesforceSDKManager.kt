/* Stand-in for the sign-in library's manager: the login server and OAuth client of the app. */
package com.salesforce.androidsdk.app

import com.salesforce.androidsdk.rest.ClientManager

class SalesforceSDKManager private constructor() {
    @Volatile var loginServer = ""
    var clientId = ""
    var callbackUrl = ""
    var useWebServerAuthentication = false

    fun shouldUseWebServerAuthentication() = useWebServerAuthentication

    fun loginOptions() = ClientManager.LoginOptions(loginServer, callbackUrl, clientId)

    fun interface DevActionHandler {
        fun onSelected()
    }

    companion object {
        private val instance = SalesforceSDKManager()

        @JvmStatic fun getInstance() = instance
    }
}
