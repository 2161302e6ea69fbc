/*
 * Tracks whether the default network is online and its downstream bandwidth, as two state flows
 * that the platform's default-network callback keeps current. Both flows start from a synchronous
 * read of the active network's capabilities at construction time. After that, only the callback
 * changes them. The callback is registered from a background coroutine, which retries until
 * registration succeeds. Instances are shared through a companion singleton with double-checked
 * locking. A test instance can be passed in, and it overrides the singleton without being stored.
 */
package com.obnerex.community.ailtn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.obnerex.community.scopes.BackgroundScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry

/**
 * Tracks whether the device is online and the downstream link speed of the default network.
 */
class NetworkConnectivityImpl private constructor(
    private val connectivityManager: ConnectivityManager,
    private val registrationRetryDelayMs: Long = REGISTRATION_RETRY_DELAY_MS
) : NetworkConnectivity {

    /**
     * Starts at the active network's downstream bandwidth in kbps, or null when there is no active
     * network or its capabilities are unavailable.
     */
    private val speedFlow = MutableStateFlow(
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.linkDownstreamBandwidthKbps
    )

    /**
     * At startup the device counts as online only if the active network uses cellular, Wi-Fi or
     * Ethernet transport. A network that only has another transport starts as offline.
     */
    private val onlineFlow = MutableStateFlow(
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.let { capability ->
            ALLOWED_TRANSPORT_TYPES.any { capability.hasTransport(it) }
        } ?: false
    )

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Any capabilities change on the default network marks the device online, whatever its
            // transport.
            onlineFlow.value = true
            speedFlow.value = networkCapabilities.linkDownstreamBandwidthKbps
        }

        // Losing the default network or finding none available clears both the online state and
        // the speed.
        override fun onLost(network: Network) {
            onlineFlow.value = false
            speedFlow.value = null
        }

        override fun onUnavailable() {
            onlineFlow.value = false
            speedFlow.value = null
        }
    }

    init {
        // Registers the callback in the background, retrying after a delay whenever registration fails.
        flow { emit(callback) }.onEach { connectivityManager.registerDefaultNetworkCallback(it) }.retry {
            // If registration throws, the coroutine waits the configured delay, returns true and
            // collects the flow again, so registration is retried with no upper limit.
            delay(registrationRetryDelayMs)
            true
        }.launchIn(BackgroundScope)
    }

    /**
     * Transports are checked in a fixed order, so a network reporting both Wi-Fi and cellular is
     * reported as WiFi. Null capabilities mean NoConnection, and capabilities with none of the
     * three transports mean Unknown.
     */
    override fun getConnection(): NetworkConnectivity.Connection {
        val activeNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return when {
            activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> NetworkConnectivity.Connection.WiFi
            activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> NetworkConnectivity.Connection.Cellular
            activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> NetworkConnectivity.Connection.Ethernet
            activeNetwork == null -> NetworkConnectivity.Connection.NoConnection
            else -> NetworkConnectivity.Connection.Unknown
        }
    }

    /**
     * A null speed, after onLost or with no initial network, is returned as -1.
     */
    override fun getSpeed(): Int = speedFlow.value ?: SPEED_NOT_AVAILABLE

    override fun isOnline() = onlineFlow

    override fun writeLog() {
        NetworkLogDetail(connectivityManager.activeNetwork, connectivityManager).toConsole().toAppcenter()
    }

    /**
     * Only this instance's callback is unregistered; the flows keep their last values.
     */
    fun unregister() = connectivityManager.unregisterNetworkCallback(callback)


    companion object {

        private const val REGISTRATION_RETRY_DELAY_MS: Long = 1500

        private val ALLOWED_TRANSPORT_TYPES = listOf(
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_ETHERNET
        )

        const val SPEED_NOT_AVAILABLE = -1

        @Volatile
        private var instance: NetworkConnectivityImpl? = null

        // A non-null testInstance is returned as it is and never becomes the singleton. Otherwise
        // the first caller creates the instance inside the lock, and @Volatile makes it visible to
        // later unlocked reads.
        fun getInstance(
            connectivityManager: ConnectivityManager,
            testInstance: NetworkConnectivityImpl? = null
        ) = testInstance ?: instance ?: synchronized(this) {
            instance ?: NetworkConnectivityImpl(connectivityManager).also { instance = it }
        }

        // Clears the cached instance, so the next getInstance call builds and registers a new one.
        fun resetInstance() {
            instance = null
        }
    }
}
