/* Stand-in for the app store's update service, which is not rebuilt: it knows of no update. */
package com.obnerex.community.update

object AppStoreUpdateService {
    suspend fun isUpdateInProgress() = false
}
