/*
 * Hands the web view's file-chooser requests, and the permission and activity results that follow
 * them, to one FileChooserManager, which keeps the pending request between calls.
 */
package com.obnerex.community.webview

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** The chrome client of the login web view: file choosing goes to the [FileChooserManager]. */
class CommunityAuthWebChromeClient(private val fileChooserManager: FileChooserManager) : WebChromeClient() {
    /**
     * With no callback to answer, false is returned, which leaves the request to the web view's
     * default handling.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean = filePathCallback?.let { fileChooserManager.showFileChooser(it, fileChooserParams) } ?: false

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) =
        fileChooserManager.handlePermissionsResult(requestCode, grantResults)

    fun onImageFileSelected(resultCode: Int, intent: Intent?) = fileChooserManager.onImageFileSelected(resultCode, intent)
}
