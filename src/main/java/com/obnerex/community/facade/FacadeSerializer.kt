/*
 * Reads and writes the stored facade for DataStore as binary protobuf. The empty default message
 * stands for "no stored facade", and FacadeRepository compares against it to decide whether a
 * facade is stored.
 */
package com.obnerex.community.facade

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import java.io.InputStream
import java.io.OutputStream

object FacadeSerializer : Serializer<FacadeV3.MobilePublisherAppMetadata> {
    override val defaultValue: FacadeV3.MobilePublisherAppMetadata =
        FacadeV3.MobilePublisherAppMetadata.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): FacadeV3.MobilePublisherAppMetadata = try {
        FacadeV3.MobilePublisherAppMetadata.parseFrom(input)
    } catch (e: InvalidProtocolBufferException) {
        // An unparseable file raises CorruptionException, which is DataStore's signal for a
        // corrupt store.
        throw CorruptionException("Cannot read the stored facade", e)
    }

    override suspend fun writeTo(t: FacadeV3.MobilePublisherAppMetadata, output: OutputStream) = t.writeTo(output)
}
