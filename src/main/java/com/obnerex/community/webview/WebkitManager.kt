package com.obnerex.community.webview

import android.webkit.WebView

/** The version of the system's web view, which shows the community. */
class WebkitManager {
    sealed class Version {
        object Invalid : Version()
        data class Valid(val versionName: String) : Version()
    }

    var version: Version = detect()
        private set

    /** Reads the version again, as it changes when the web view is updated. */
    fun reset() {
        version = detect()
    }

    private fun detect(): Version =
        WebView.getCurrentWebViewPackage()?.versionName?.let { Version.Valid(it) } ?: Version.Invalid
}
