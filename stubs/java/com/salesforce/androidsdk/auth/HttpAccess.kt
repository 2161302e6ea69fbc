/* Stand-in for the sign-in library's HTTP access: one shared OkHttp client. */
package com.salesforce.androidsdk.auth

import okhttp3.OkHttpClient

class HttpAccess(val okHttpClient: OkHttpClient) {
    companion object {
        val DEFAULT = HttpAccess(OkHttpClient())
    }
}
