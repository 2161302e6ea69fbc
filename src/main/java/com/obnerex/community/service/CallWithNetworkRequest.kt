package com.obnerex.community.service

import okhttp3.OkHttpClient

/** The HTTP client of the app's requests. */
class CallWithNetworkRequest(val client: OkHttpClient)
