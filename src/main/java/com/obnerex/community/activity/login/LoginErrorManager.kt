package com.obnerex.community.activity.login

import android.net.Uri
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** An OAuth error that a page of the login of [communityUrl] reported. */
data class LoginError(val communityUrl: URI, val error: String, val description: String?)

/**
 * Watches the URLs the login page loads: one whose query carries an OAuth `error` is an error,
 * reported once until the next page starts loading.
 */
class LoginErrorManager(private val url: URI) {
    private val errors = MutableSharedFlow<LoginError>(extraBufferCapacity = 1)
    private var reported: LoginError? = null

    fun onError(): Flow<LoginError> = errors

    fun onLoadUrl(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        val error = if (uri.isHierarchical) uri.getQueryParameter("error") else null
        if (error.isNullOrEmpty()) return
        val loginError = LoginError(this.url, error, uri.getQueryParameter("error_description"))
        if (loginError != reported) {
            reported = loginError
            errors.tryEmit(loginError)
        }
    }

    fun onReset() {
        reported = null
    }
}
