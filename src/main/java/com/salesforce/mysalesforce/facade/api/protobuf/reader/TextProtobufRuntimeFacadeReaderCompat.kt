/*
 * Reads protobuf text format from a caller-supplied stream into MobilePublisherAppMetadata, then
 * converts it with asCompat. Any failure is rethrown as FacadeReadException, which matches the
 * other readers.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.reader

import com.google.protobuf.TextFormat
import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.protobuf.compat.asCompat
import com.salesforce.mysalesforce.facade.api.reader.FacadeReadException
import com.salesforce.mysalesforce.facade.api.reader.RuntimeFacadeReaderCompat
import java.io.InputStream

class TextProtobufRuntimeFacadeReaderCompat : RuntimeFacadeReaderCompat {

    override fun read(inputStream: InputStream): FacadeCompat {
        try {
            val protobufBuilder = FacadeV3.MobilePublisherAppMetadata.newBuilder()
            // use closes the caller's stream even if merging fails. bufferedReader decodes it as
            // UTF-8 by default.
            inputStream.use {
                TextFormat.merge(
                    it.bufferedReader(), protobufBuilder
                )
            }
            // Building happens only after the stream is closed, because the builder lives outside
            // the use block.
            return protobufBuilder.build().asCompat()
        } catch (t: Throwable) {
            throw FacadeReadException(t)
        }
    }

}
