/* Stand-in for the sign-in library's logger: one log file per component in the app's files dir. */
package com.salesforce.androidsdk.analytics.logger

import android.content.Context
import java.io.File

class SalesforceLogger private constructor(val fileLogger: FileLogger) {

    class FileLogger(private val file: File) {
        fun addLogLine(line: String) = synchronized(lock) {
            file.parentFile?.mkdirs()
            file.appendText(line + "\n")
        }

        /** The lines logged so far, which are then removed; null when there are none. */
        fun readAndRemoveFileAsList(): List<String>? = synchronized(lock) {
            if (!file.exists()) return null
            file.readLines().also { file.delete() }
        }
    }

    companion object {
        private val lock = Any()
        private val components = linkedSetOf<String>()

        @JvmStatic fun getComponents(): Collection<String>? = synchronized(lock) { components.toList() }

        @JvmStatic fun getLogger(component: String, context: Context): SalesforceLogger? = synchronized(lock) {
            components.add(component)
            SalesforceLogger(FileLogger(File(context.filesDir, "logs/$component.log")))
        }
    }
}
