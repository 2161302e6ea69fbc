/*
 * Picks the way out by the URI's scheme: exactly "http" or "https" opens in a custom tab with
 * default settings, and any other scheme goes to an ACTION_VIEW intent. When no activity takes the
 * intent, the failure is logged and marked on the NativeLoginLoadingUrl marker rather than thrown,
 * so the caller carries on.
 */
package com.obnerex.community.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope

/** Opens links outside the app: web links in a custom tab, others in the app that handles them. */
class CustomTabsManager(
    private val activity: Activity,
    private val logger: Logger,
    private val markerScope: MarkerScope<GlobalMarker>,
) {
    fun openUrl(uri: Uri) {
        logger.i("Opening outside the app: $uri")
        try {
            if (uri.scheme == "http" || uri.scheme == "https") {
                CustomTabsIntent.Builder().build().launchUrl(activity, uri)
            } else {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        } catch (e: ActivityNotFoundException) {
            logger.e("No app opens $uri", e)
            markerScope.markError(GlobalMarker.NativeLoginLoadingUrl) { message = "No app opens $uri" }
        }
    }
}
