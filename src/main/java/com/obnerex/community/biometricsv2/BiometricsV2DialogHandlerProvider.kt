package com.obnerex.community.biometricsv2

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.obnerex.community.update.DialogData

/** Shows the dialog of a failed biometrics v2 check. */
class BiometricsV2DialogHandler(private val activity: Activity, private val service: CommunitiesBiometricsService?) {
    /** Trying again starts the screen over; cancelling leaves the app; the passcode asks for it. */
    fun showBiometricsFailedDialog(data: DialogData) {
        AlertDialog.Builder(activity)
            .setTitle(data.title)
            .setMessage(data.body)
            .setCancelable(false)
            .setPositiveButton(data.tryAgain) { _, _ -> activity.recreate() }
            .setNegativeButton(data.cancel) { _, _ -> activity.finishAffinity() }
            .apply {
                data.passcodeButtonLabel?.let { label ->
                    setNeutralButton(label) { _, _ -> service?.checkUserIsDeviceOwner(cryptoObject = null) { _, _ -> } }
                }
            }
            .show()
    }
}

object BiometricsV2DialogHandlerProvider {
    fun getInstance(activity: Activity, service: CommunitiesBiometricsService?) = BiometricsV2DialogHandler(activity, service)
}
