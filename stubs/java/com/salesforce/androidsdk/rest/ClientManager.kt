/* Stand-in for the sign-in library's client manager: the options of a login. */
package com.salesforce.androidsdk.rest

object ClientManager {
    class LoginOptions(val loginUrl: String, val oauthCallbackUrl: String, val oauthClientId: String)
}
