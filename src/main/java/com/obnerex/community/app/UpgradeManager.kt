package com.obnerex.community.app

import android.app.Application
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/** Tells an app upgrade from the version code stored by the last run and the running one. */
class UpgradeManager(application: Application) {
    private val prefs = application.getSharedPreferences("upgrade", Context.MODE_PRIVATE)
    private val currentVersion =
        application.packageManager.getPackageInfo(application.packageName, 0).longVersionCode.toInt()

    /** (stored version code, running version code), read once; 0 when none was stored. */
    val upgradeSharedFlow: SharedFlow<Pair<Int, Int>> = MutableStateFlow(prefs.getInt(VERSION_CODE, 0) to currentVersion)

    fun upgrade() {
        prefs.edit().putInt(VERSION_CODE, currentVersion).apply()
    }

    private companion object {
        const val VERSION_CODE = "version_code"
    }
}
