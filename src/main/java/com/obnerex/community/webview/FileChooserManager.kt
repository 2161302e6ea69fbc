package com.obnerex.community.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager

/**
 * Lets a page pick a file: the camera permission is asked for first, after its disclosure, and the
 * chooser offers the camera when it is granted.
 */
class FileChooserManager(
    private val activity: Activity,
    private val appName: String,
    private val cameraPermission: CameraPermission,
    private val prominentDisclosureManager: ProminentDisclosureManager,
) {
    private var callback: ValueCallback<Array<Uri>>? = null
    private var params: WebChromeClient.FileChooserParams? = null

    fun showFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?): Boolean {
        this.callback?.onReceiveValue(null)
        this.callback = callback
        this.params = params
        if (cameraPermission.isGranted(activity)) {
            openChooser()
        } else {
            prominentDisclosureManager.showDisclosure(activity, appName, android.Manifest.permission.CAMERA) {
                cameraPermission.request(activity)
            }
        }
        return true
    }

    /** The chooser opens once the permission is answered, with or without the camera. */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == CameraPermission.REQUEST_CODE && callback != null) openChooser()
    }

    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        val uris = intent?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        callback?.onReceiveValue(uris)
        callback = null
    }

    private fun openChooser() {
        val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(params?.acceptTypes?.firstOrNull { it.isNotEmpty() } ?: "*/*")
        val chooser = Intent.createChooser(pick, appName)
        if (cameraPermission.isGranted(activity)) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        }
        @Suppress("DEPRECATION")
        activity.startActivityForResult(chooser, REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 1523
    }
}
