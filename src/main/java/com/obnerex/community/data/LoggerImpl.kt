/*
 * Sends each message to the Android log under one tag. It also appends a copy, prefixed with the
 * level letter and the tag, to the file logger of a SalesforceLogger component.
 */
package com.obnerex.community.data

import android.app.Application
import android.util.Log
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger

/**
 * Logs to the device log and to the app's log file, which the feedback report reads back.
 */
class LoggerImpl(private val application: Application) : Logger {
    private fun file(level: String, msg: String) {
        // When the component logger or its file logger is null, the line goes only to the device
        // log. For example, w("x") writes "W/Community: x".
        SalesforceLogger.getLogger(COMPONENT, application)?.fileLogger?.addLogLine("$level/$TAG: $msg")
    }

    override fun v(msg: String) { Log.v(TAG, msg); file("V", msg) }
    override fun d(msg: String) { Log.d(TAG, msg); file("D", msg) }
    override fun i(msg: String) { Log.i(TAG, msg); file("I", msg) }
    override fun w(msg: String) { Log.w(TAG, msg); file("W", msg) }
    override fun e(msg: String) { Log.e(TAG, msg); file("E", msg) }
    /**
     * The file gets only the throwable's toString, with no stack trace.
     */
    override fun e(msg: String, t: Throwable) { Log.e(TAG, msg, t); file("E", "$msg: $t") }

    companion object {
        const val TAG = "Community"
        const val COMPONENT = "community"
    }
}
