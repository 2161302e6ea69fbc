/* Stand-in for the sign-in library's instrumentation event builder: a named event with times and
 * attributes, built as JSON. */
package com.salesforce.androidsdk.analytics.model

import org.json.JSONObject

open class InstrumentationEventBuilder(private val name: String) {
    var attributes = JSONObject()
        private set
    private var startTime = 0L
    private var endTime = 0L

    fun attributes(attributes: JSONObject) = apply { this.attributes = attributes }

    fun startTime(time: Long) = apply { startTime = time }

    fun endTime(time: Long) = apply { endTime = time }

    open fun buildEvent(): JSONObject = JSONObject()
        .put("name", name)
        .put("startTime", startTime)
        .put("endTime", endTime)
        .put("attributes", attributes)
}
