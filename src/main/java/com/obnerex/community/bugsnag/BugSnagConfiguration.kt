/*
 * Builds the crash reporting configuration from string resources: the API key plus the notify and
 * sessions endpoints. Automatic session tracking is turned off.
 */
package com.obnerex.community.bugsnag

import android.app.Application
import com.bugsnag.android.Configuration
import com.bugsnag.android.EndpointConfiguration
import com.obnerex.community.R

/** Crash reporting, sent to the endpoints of the app's settings. */
class BugSnagConfiguration {
    fun getConfiguration(context: Application) = Configuration(context.getString(R.string.bugsnag_api_key)).apply {
        endpoints = EndpointConfiguration(
            context.getString(R.string.bugsnag_notify_endpoint),
            context.getString(R.string.bugsnag_sessions_endpoint),
        )
        autoTrackSessions = false
    }
}
