/*
 * Loads a facade from a file that holds binary protobuf MobilePublisherAppMetadata and turns it
 * into the FacadeCompat model through asCompat. The file stream is closed before conversion
 * starts.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.reader

import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.protobuf.compat.asCompat
import com.salesforce.mysalesforce.facade.api.reader.FacadeReadException
import com.salesforce.mysalesforce.facade.api.reader.FacadeReaderCompat
import java.io.File

/**
 * Read binary protobuf format.
 */
class BinaryProtobufFacadeReaderCompat: FacadeReaderCompat {

    override fun read(file: File): FacadeCompat {
        return try {
            val mobilePublisherAppMetadata = file.inputStream().use {
                FacadeV3.MobilePublisherAppMetadata
                    .newBuilder()
                    .mergeFrom(it)
                    .build()
            }
            mobilePublisherAppMetadata.asCompat()
        } catch (throwable: Throwable) {
            // Catching Throwable rather than Exception also wraps errors such as I/O, parse and
            // conversion failures, so callers only ever see FacadeReadException.
            throw FacadeReadException(throwable)
        }
    }

}
