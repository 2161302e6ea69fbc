/* Stand-in for the sign-in library's REST client: only the identity of the signed-in client. */
package com.salesforce.androidsdk.rest

class RestClient(val clientInfo: ClientInfo) {
    class ClientInfo(val communityId: String)
}
