/* Stand-in for the Marketing Cloud SDK's push notifications, which this build lacks: it keeps the site
 * type it was set up for and has no bridge id to give. */
package com.obnerex.community.push

/**
 * Push notifications of Marketing Cloud. Its SDK is not part of this build, so the manager keeps
 * the site type it was set up for and has no bridge id to give.
 */
class PushNotificationsManager {
    @Volatile
    var siteType: String? = null
        private set

    suspend fun initializeSDK(context: android.app.Application, siteType: String): Result<Unit> = runCatching {
        this.siteType = siteType
    }

    suspend fun getCDPBridgeId(): Result<String> =
        Result.failure(IllegalStateException("Marketing Cloud is not available in this build"))
}
