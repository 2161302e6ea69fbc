package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/** Records the markers of the app: single marks, and started markers that end later. */
interface MarkerScope<T> {
    fun mark(marker: T, block: MarkerEventBuilder.() -> Unit = {})
    fun markError(marker: T, block: MarkerEventBuilder.() -> Unit = {})

    /** Starts [marker] as begun [time] milliseconds ago. */
    fun start(marker: T, time: Long = 0, block: MarkerEventBuilder.() -> Unit = {})
    fun end(marker: T, block: MarkerEventBuilder.() -> Unit = {})
    fun endError(marker: T, block: MarkerEventBuilder.() -> Unit = {})
    fun isStarted(marker: T): Boolean
}

/** The event of a marker, with the message and exception of an error. */
class MarkerEventBuilder(name: String) : InstrumentationEventBuilder(name) {
    var message: String? = null
    var exception: Throwable? = null
    private var isDebug = false

    /** Marks the event as one kept for debugging. */
    fun debug() {
        isDebug = true
    }

    override fun buildEvent() = super.buildEvent()
        .put("message", message)
        .put("exception", exception?.toString())
        .put("debug", isDebug)
}
