package com.obnerex.community.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import java.io.File

/**
 * Lets a page pick a file: the camera permission is asked for first, after its disclosure, and the
 * chooser offers the camera, which saves its photo to the app's cache, when it is granted.
 */
class FileChooserManager(
    private val activity: Activity,
    private val appName: String,
    private val cameraPermission: CameraPermission,
    private val prominentDisclosureManager: ProminentDisclosureManager,
) {
    private var callback: ValueCallback<Array<Uri>>? = null
    private var params: WebChromeClient.FileChooserParams? = null
    private var photoUri: Uri? = null

    fun showFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?): Boolean {
        this.callback?.onReceiveValue(null)
        this.callback = callback
        this.params = params
        if (cameraPermission.isGranted(activity)) {
            openChooser()
        } else {
            prominentDisclosureManager.showDisclosure(activity, appName, android.Manifest.permission.CAMERA, ::openChooser) {
                cameraPermission.request(activity)
            }
        }
        return true
    }

    /** The chooser opens once the permission is answered, with or without the camera. */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == CameraPermission.REQUEST_CODE && callback != null) openChooser()
    }

    /** The camera gives no data: its photo is in [photoUri]. */
    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        val uris = (intent?.data ?: photoUri)?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        callback?.onReceiveValue(uris)
        callback = null
    }

    private fun openChooser() {
        val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(params?.acceptTypes?.firstOrNull { it.isNotEmpty() } ?: "*/*")
        val chooser = Intent.createChooser(pick, appName)
        photoUri = if (cameraPermission.isGranted(activity)) {
            val photo = File(activity.cacheDir, "camera").apply { mkdirs() }.resolve("photo.jpg")
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", photo)
        } else null
        photoUri?.let {
            val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, it)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(capture))
        }
        @Suppress("DEPRECATION")
        activity.startActivityForResult(chooser, REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 1523
    }
}
