/*
 * Shows an explanation dialog before a permission is requested and remembers acceptance per
 * permission name in private preferences.
 */
package com.obnerex.community.prominentdisclosures

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.obnerex.community.R as AppR

/** Tells the user why a permission is needed before it is asked for, until the user accepts. */
class ProminentDisclosureManager(application: Application) {
    private val prefs = application.getSharedPreferences("prominent_disclosures", Context.MODE_PRIVATE)

    fun showDisclosure(activity: Activity, appName: String, permission: String, onDeclined: () -> Unit, onAccepted: () -> Unit) {
        // Once the user has accepted for this permission, the callback runs at once and no dialog
        // appears. Declining stores nothing, so the dialog appears again next time.
        if (prefs.getBoolean(permission, false)) return onAccepted()
        // The message names the permission by its last segment in lower case, so
        // android.permission.CAMERA reads as camera.
        AlertDialog.Builder(activity)
            .setTitle(AppR.string.prominent_disclosure_title)
            .setMessage(activity.getString(AppR.string.prominent_disclosure_message, appName, permission.substringAfterLast('.').lowercase()))
            .setPositiveButton(AppR.string.prominent_disclosure_accept) { _, _ ->
                prefs.edit().putBoolean(permission, true).apply()
                onAccepted()
            }
            .setNegativeButton(AppR.string.prominent_disclosure_decline) { _, _ -> onDeclined() }
            .show()
    }
}
