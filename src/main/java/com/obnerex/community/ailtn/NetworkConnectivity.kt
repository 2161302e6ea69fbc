package com.obnerex.community.ailtn

import kotlinx.coroutines.flow.StateFlow

interface NetworkConnectivity {
    enum class Connection { WiFi, Cellular, Ethernet, NoConnection, Unknown }

    fun getConnection(): Connection

    /** Downstream speed in kbps, or -1 when unknown. */
    fun getSpeed(): Int

    fun isOnline(): StateFlow<Boolean>

    fun writeLog()
}
