package com.obnerex.community.app

import android.app.Application
import android.content.Context
import android.content.Intent
import com.bugsnag.android.Bugsnag

/** Sends [action] to this app's own receivers only. */
fun Context.sendBroadcastWithPackage(action: String) = sendBroadcast(Intent(action).setPackage(packageName))

/** Reports a facade that could not be read; the app then runs with an empty facade. */
internal fun Application.onError() {
    val message = "The facade of $packageName could not be read"
    GlobalServices.logger.e(message)
    Bugsnag.notify(IllegalStateException(message))
}
