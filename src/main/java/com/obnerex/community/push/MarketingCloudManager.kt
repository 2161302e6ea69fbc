package com.obnerex.community.push

import android.app.Application
import android.content.Context

/** Whether the user turned on Marketing Cloud pushes and location-based (geofence) pushes. */
class MarketingCloudManager(application: Application) {
    private val prefs = application.getSharedPreferences("marketing_cloud", Context.MODE_PRIVATE)

    val isMarketingCloudLocationEnabled get() = prefs.getBoolean(GEOFENCE, false)

    fun enablePush() = prefs.edit().putBoolean(PUSH, true).apply()

    /** Geofence pushes are pushes too. */
    fun enableGeofencePush() = prefs.edit().putBoolean(PUSH, true).putBoolean(GEOFENCE, true).apply()

    private companion object {
        const val PUSH = "push"
        const val GEOFENCE = "geofence"
    }
}
