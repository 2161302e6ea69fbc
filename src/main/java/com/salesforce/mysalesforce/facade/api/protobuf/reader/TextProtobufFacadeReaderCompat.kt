/*
 * Parses a file in protobuf text format into MobilePublisherAppMetadata and converts it to
 * FacadeCompat. It mirrors the binary file reader, but TextFormat fills a builder instead of
 * mergeFrom.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.reader

import com.google.protobuf.TextFormat
import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.protobuf.compat.asCompat
import com.salesforce.mysalesforce.facade.api.reader.FacadeReadException
import com.salesforce.mysalesforce.facade.api.reader.FacadeReaderCompat
import java.io.File

class TextProtobufFacadeReaderCompat: FacadeReaderCompat {

    override fun read(file: File): FacadeCompat {
        return try {
            // The builder is made outside use so that TextFormat.merge can fill it and build can
            // run after the stream is closed.
            val protobufBuilder = FacadeV3.MobilePublisherAppMetadata.newBuilder()
            file.inputStream().use { inputStream ->
                TextFormat.merge(
                    inputStream.bufferedReader(), protobufBuilder
                )
            }
            protobufBuilder.build().asCompat()
        } catch (e: Throwable) {
            throw FacadeReadException(e)
        }
    }

}
