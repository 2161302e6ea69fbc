/*
 * Turns markers into timed instrumentation events. mark and markError record at once. start keeps
 * one builder per marker until end or endError records it. Recording logs the event at info or
 * error level, and stores it in analytics only when the user is logged in.
 */
package com.obnerex.community.marker

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.model.User
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Logs each event and stores it with the analytics of the signed-in user, when there is one.
 */
class MarkerScopeImpl<T : Any>(private val logger: Logger) : MarkerScope<T> {
    private val started = ConcurrentHashMap<T, MarkerEventBuilder>()

    private fun now() = System.currentTimeMillis()

    override fun mark(marker: T, block: MarkerEventBuilder.() -> Unit) =
        record(MarkerEventBuilder(marker.toString()).apply { startTime(now()) }, false, block)

    override fun markError(marker: T, block: MarkerEventBuilder.() -> Unit) =
        record(MarkerEventBuilder(marker.toString()).apply { startTime(now()) }, true, block)

    override fun start(marker: T, time: Long, block: MarkerEventBuilder.() -> Unit) {
        // Starting a marker again replaces its pending builder. The time argument backdates the
        // start: for example, 500 sets the start 500 ms before now.
        started[marker] = MarkerEventBuilder(marker.toString()).apply { startTime(now() - time) }.apply(block)
    }

    override fun end(marker: T, block: MarkerEventBuilder.() -> Unit) = finish(marker, false, block)

    override fun endError(marker: T, block: MarkerEventBuilder.() -> Unit) = finish(marker, true, block)

    override fun isStarted(marker: T) = started.containsKey(marker)

    private fun finish(marker: T, isError: Boolean, block: MarkerEventBuilder.() -> Unit) {
        // Ending a marker that was never started records a near-zero-length event instead of
        // failing.
        val builder = started.remove(marker) ?: MarkerEventBuilder(marker.toString()).apply { startTime(now()) }
        record(builder, isError, block)
    }

    private fun record(builder: MarkerEventBuilder, isError: Boolean, block: MarkerEventBuilder.() -> Unit) {
        // The block runs before endTime is set, and the error flag is added to the built event
        // after message, exception and debug.
        val event = builder.apply(block).endTime(now()).buildEvent().put("error", isError)
        if (isError) logger.e("Marker $event") else logger.i("Marker $event")
        val user = GlobalServices.userManager.getUser()
        if (user is User.LoggedIn) {
            SalesforceAnalyticsManager.getInstance(UserAccount(user.bundle)).storeEvent(event)
        }
    }
}
