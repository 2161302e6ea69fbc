package com.obnerex.community.facade

import androidx.datastore.core.DataStore
import com.obnerex.community.app.GlobalServices
import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.protobuf.compat.asCompat
import com.salesforce.mysalesforce.facade.api.protobuf.compat.asProto
import com.salesforce.mysalesforce.facade.api.protobuf.reader.TextProtobufRuntimeFacadeReaderCompat
import kotlinx.coroutines.flow.first

/**
 * The facade of the app: the one stored on the device, or else the one shipped in the app's
 * assets, which is then stored.
 */
class FacadeRepository(
    private val dataStore: DataStore<FacadeV3.MobilePublisherAppMetadata>,
    private val assetName: String = FACADE_ASSET,
) {
    /** The stored facade when [useCache] and one is stored, else the shipped one; after [onError], an empty one. */
    suspend fun getRuntimeFacade(useCache: Boolean, onError: () -> Unit): FacadeCompat {
        if (useCache) {
            dataStore.data.first().takeIf { it != FacadeSerializer.defaultValue }?.let { return it.asCompat() }
        }
        return try {
            TextProtobufRuntimeFacadeReaderCompat().read(GlobalServices.application.assets.open(assetName))
                .also { facade -> dataStore.updateData { facade.asProto() } }
        } catch (e: Exception) {
            GlobalServices.logger.e("The facade $assetName could not be read", e)
            onError()
            FacadeSerializer.defaultValue.asCompat()
        }
    }

    suspend fun cleanFacade() {
        dataStore.updateData { FacadeSerializer.defaultValue }
    }

    companion object {
        const val FACADE_ASSET = "facade.textproto"
    }
}
