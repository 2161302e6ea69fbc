/* Stand-in for the sign-in library's auth config: the auth configuration a community publishes. */
package com.salesforce.androidsdk.util

import org.json.JSONObject

object AuthConfigUtil {
    class MyDomainAuthConfig(val authConfig: JSONObject)
}
