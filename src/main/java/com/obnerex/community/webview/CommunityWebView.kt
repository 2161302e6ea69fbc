/*
 * A web view that has JavaScript and DOM storage on from construction, usable as a
 * CommunityWebViewEngine.
 */
package com.obnerex.community.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
class CommunityWebView(context: Context) : WebView(context), CommunityWebViewEngine {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
