/*
 * Builds a NetworkConnectivity by fetching the system ConnectivityManager from the given context
 * and passing it to NetworkConnectivityImpl.getInstance.
 */
package com.obnerex.community.service

import android.content.Context
import android.net.ConnectivityManager
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.ailtn.NetworkConnectivityImpl

class NetworkConnectivityServiceImpl : NetworkConnectivityService {
    override fun getNetworkConnectivityService(context: Context): NetworkConnectivity {
        // Throws NullPointerException if the context provides no ConnectivityManager.
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        return NetworkConnectivityImpl.getInstance(connectivityManager)
    }
}
