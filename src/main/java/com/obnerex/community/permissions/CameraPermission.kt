/*
 * Checks and requests the camera permission, either through an activity result launcher or through
 * the older requestPermissions call.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Asks for the camera through [launcher], or else with the activity's [REQUEST_CODE]. */
class CameraPermission(private val launcher: ActivityResultLauncher<String>?) {
    fun isGranted(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun request(activity: Activity) {
        // Without a launcher, the result arrives in the activity's onRequestPermissionsResult with
        // REQUEST_CODE, so that activity has to look for this code.
        if (launcher != null) {
            launcher.launch(Manifest.permission.CAMERA)
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE)
        }
    }

    companion object {
        const val REQUEST_CODE = 615432
    }
}
