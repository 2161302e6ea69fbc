/* Stand-in for the nimbus bridge: binds native plugins to a WebView so that page scripts reach each
 * one under its class name; nimbus.js gathers them from the names this bridge lists. */
package com.salesforce.nimbus.bridge.webview

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray

class WebViewBridge internal constructor(private val webView: WebView) {
    private val pluginNames = mutableListOf<String>()

    @SuppressLint("JavascriptInterface")
    fun bind(plugin: Any) {
        val name = plugin.javaClass.simpleName
        webView.addJavascriptInterface(plugin, name)
        pluginNames.add(name)
    }

    @JavascriptInterface
    fun pluginNames(): String = JSONArray(pluginNames).toString()
}

@SuppressLint("JavascriptInterface")
fun WebView.bridge(block: WebViewBridge.() -> Unit): WebViewBridge =
    WebViewBridge(this).also { addJavascriptInterface(it, "_nimbus") }.apply(block)
