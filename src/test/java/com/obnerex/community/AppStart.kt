/*
 * A Robolectric test that starts the main activity and prints which screen appears. If nothing
 * else is started, it prints the URL the web view loaded. Otherwise it opens the login screen that
 * was started and prints the URL of its OAuth web view.
 */
package com.obnerex.community

import android.os.Looper
import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.salesforce.androidsdk.R as SdkR

/** The start (README): boots the app from its manifest, opens the launcher and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().use { main ->
            shadowOf(Looper.getMainLooper()).idle()
            // Once the looper is idle, a started activity means the main screen sent the user on.
            // The printout marks this case as not signed in.
            val next = shadowOf(app).nextStartedActivity
            if (next == null) {
                val engine = main.get().navigationPosition.first().engine
                println("Screen: ${main.get().javaClass.simpleName}, web view loads ${shadowOf(engine).lastLoadedUrl}")
                return
            }
            println("Screen: ${main.get().javaClass.simpleName} (not signed in) -> ${next.component?.className}")
            // The login activity is built with the exact intent the main one started, so it
            // receives the same extras.
            Robolectric.buildActivity(CommunitiesLoginActivity::class.java, next).setup().use { login ->
                val webView = login.get().findViewById<WebView>(SdkR.id.sf__oauth_webview)
                println("Screen: ${login.get().javaClass.simpleName}, login page ${shadowOf(webView).lastLoadedUrl}")
            }
        }
    }
}
