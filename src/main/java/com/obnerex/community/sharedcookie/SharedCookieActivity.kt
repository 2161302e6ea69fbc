package com.obnerex.community.sharedcookie

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obnerex.community.webview.CommunityWebView

/** Opens the link it is given in a web view that shares the app's cookies, and so its session. */
class SharedCookieActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = CommunityWebView(this)
        setContentView(webView)
        intent.dataString?.let { webView.loadUrl(it) }
    }
}
