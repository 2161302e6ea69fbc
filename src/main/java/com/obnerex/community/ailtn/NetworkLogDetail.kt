/*
 * Builds the detail text once, in the constructor, so each call writes the same snapshot even if
 * the network changes later. toConsole and toAppcenter both return the object itself, so they can
 * be chained.
 */
package com.obnerex.community.ailtn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.bugsnag.android.Bugsnag
import com.obnerex.community.app.GlobalServices

/** The details of a network, written to the log and to the crash reports' breadcrumbs. */
class NetworkLogDetail(network: Network?, connectivityManager: ConnectivityManager) {
    /**
     * No capabilities, for a null network or one the manager no longer knows, gives "Network:
     * none". Transports are listed in the map's order, for example "transports=[WiFi]" on a Wi-Fi
     * network.
     */
    private val detail = connectivityManager.getNetworkCapabilities(network)?.let { capabilities ->
        val transports = TRANSPORTS.filterKeys { capabilities.hasTransport(it) }.values
        "Network transports=$transports down=${capabilities.linkDownstreamBandwidthKbps}kbps " +
            "up=${capabilities.linkUpstreamBandwidthKbps}kbps " +
            "validated=${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}"
    } ?: "Network: none"

    fun toConsole() = apply { GlobalServices.logger.i(detail) }

    /**
     * Leaves the breadcrumb only once Bugsnag has been started; before that the call does nothing.
     */
    fun toAppcenter() = apply { if (Bugsnag.isStarted()) Bugsnag.leaveBreadcrumb(detail) }

    private companion object {
        val TRANSPORTS = mapOf(
            NetworkCapabilities.TRANSPORT_WIFI to "WiFi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "Cellular",
            NetworkCapabilities.TRANSPORT_ETHERNET to "Ethernet",
        )
    }
}
