/*
 * Holds a cookie triple, and suspends on the callback-based setCookie of CookieManager.
 */
package com.obnerex.community.service

import android.webkit.CookieManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

data class SetCookie(val url: String, val key: String, val value: String)

/** Sets [cookie] for [url] on [dispatcher] and returns whether it was set. */
suspend fun CookieManager.awaitSetCookie(url: String, cookie: String, dispatcher: CoroutineDispatcher): Boolean =
    withContext(dispatcher) {
        /**
         * Resumes with the success flag that the platform callback reports. If that callback never
         * fires, the call stays suspended until it is cancelled.
         */
        suspendCancellableCoroutine { continuation ->
            setCookie(url, cookie) { continuation.resume(it) }
        }
    }
