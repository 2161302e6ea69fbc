/*
 * Reads the configuration either from a file or, at run time, from a stream. FacadeReadException
 * wraps whatever made a read fail.
 */
package com.salesforce.mysalesforce.facade.api.reader

import com.salesforce.mysalesforce.facade.api.FacadeCompat
import java.io.File
import java.io.InputStream

interface FacadeReaderCompat {
    fun read(file: File): FacadeCompat
}

interface RuntimeFacadeReaderCompat {
    fun read(inputStream: InputStream): FacadeCompat
}

class FacadeReadException(cause: Throwable) : Exception("The facade could not be read", cause)
