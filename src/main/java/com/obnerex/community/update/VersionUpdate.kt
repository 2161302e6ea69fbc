package com.obnerex.community.update

/** The app update settings of the native navigation. */
class VersionUpdateConfigModel private constructor(val enableAppUpdate: Boolean, val gracePeriod: Int) {
    companion object {
        /** Rejects a negative grace period. */
        fun create(enableAppUpdate: Boolean, gracePeriod: Int): Result<VersionUpdateConfigModel> =
            if (gracePeriod < 0) {
                Result.failure(IllegalArgumentException("Invalid app update grace period: $gracePeriod"))
            } else {
                Result.success(VersionUpdateConfigModel(enableAppUpdate, gracePeriod))
            }
    }
}

interface VersionUpdateManager {
    /** Whether an update was started and is to be resumed; null when unknown. */
    suspend fun checkIfUpdateHasBeenInitiated(): Boolean?
}

/** Asks the app store whether an update of this app is in progress, when updates are enabled. */
class VersionUpdateManagerImpl(private val config: VersionUpdateConfigModel) : VersionUpdateManager {
    override suspend fun checkIfUpdateHasBeenInitiated() =
        config.enableAppUpdate && AppStoreUpdateService.isUpdateInProgress()
}

/** Knows of no update. */
object NoOpVersionUpdateManager : VersionUpdateManager {
    override suspend fun checkIfUpdateHasBeenInitiated(): Boolean? = null
}
