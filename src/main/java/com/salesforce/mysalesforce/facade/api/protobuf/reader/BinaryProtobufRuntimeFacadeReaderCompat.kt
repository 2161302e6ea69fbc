/*
 * Decodes binary protobuf MobilePublisherAppMetadata from a caller-supplied stream and converts it
 * to FacadeCompat. Unlike the file reader, it works on any source, for example bundled assets.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.reader

import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.protobuf.compat.asCompat
import com.salesforce.mysalesforce.facade.api.reader.FacadeReadException
import com.salesforce.mysalesforce.facade.api.reader.RuntimeFacadeReaderCompat
import java.io.InputStream

internal class BinaryProtobufRuntimeFacadeReaderCompat : RuntimeFacadeReaderCompat {

    override fun read(inputStream: InputStream): FacadeCompat {
        try {
            // use closes the caller's stream on both success and failure, so the stream cannot be
            // reused after this call.
            val mobilePublisherAppMetadata = inputStream.use {
                FacadeV3.MobilePublisherAppMetadata
                    .newBuilder()
                    .mergeFrom(it)
                    .build()
            }
            return mobilePublisherAppMetadata.asCompat()
        } catch (throwable: Throwable) {
            // Every failure, including parsing and asCompat errors, surfaces as one
            // FacadeReadException wrapping the cause.
            throw FacadeReadException(throwable)
        }
    }

}
