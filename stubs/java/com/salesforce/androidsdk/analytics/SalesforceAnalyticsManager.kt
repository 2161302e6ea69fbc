/* Stand-in for the sign-in library's analytics: stores events per account; publishing hands them to
 * the device log, no server. */
package com.salesforce.androidsdk.analytics

import android.util.Log
import com.salesforce.androidsdk.accounts.UserAccount
import org.json.JSONObject

class SalesforceAnalyticsManager private constructor() {
    private val events = mutableListOf<JSONObject>()

    fun storeEvent(event: JSONObject) = synchronized(events) { events.add(event) }

    fun publishAllEvents() {
        val published = synchronized(events) { events.toList().also { events.clear() } }
        published.forEach { Log.i(TAG, it.toString()) }
    }

    companion object {
        const val TAG = "AnalyticsPublisher"
        private val managers = mutableMapOf<String?, SalesforceAnalyticsManager>()

        @JvmStatic fun getInstance(account: UserAccount) =
            synchronized(managers) { managers.getOrPut(account.userId) { SalesforceAnalyticsManager() } }
    }
}
