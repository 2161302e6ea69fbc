package com.obnerex.community.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Runs the app's HTTP requests. */
class CallWithNetworkRequest(private val client: OkHttpClient) {
    suspend fun call(request: Request): Response = withContext(Dispatchers.IO) { client.newCall(request).execute() }
}
