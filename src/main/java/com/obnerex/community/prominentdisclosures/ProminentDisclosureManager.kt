package com.obnerex.community.prominentdisclosures

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Tells the user why a permission is needed before it is asked for, until the user accepts. */
class ProminentDisclosureManager(application: Application) {
    private val prefs = application.getSharedPreferences("prominent_disclosures", Context.MODE_PRIVATE)

    fun showDisclosure(activity: Activity, appName: String, permission: String, onAccepted: () -> Unit) {
        if (prefs.getBoolean(permission, false)) return onAccepted()
        AlertDialog.Builder(activity)
            .setTitle("Permission needed")
            .setMessage("$appName asks for ${permission.substringAfterLast('.').lowercase()} access so that you can attach what you take with it.")
            .setPositiveButton("Continue") { _, _ ->
                prefs.edit().putBoolean(permission, true).apply()
                onAccepted()
            }
            .setNegativeButton("Not now", null)
            .show()
    }
}
