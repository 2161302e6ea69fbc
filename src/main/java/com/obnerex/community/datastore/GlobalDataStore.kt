/*
 * Provides the app-wide GlobalData protobuf store: a single DataStore file, global_data.pb, bound
 * to the application context.
 */
package com.obnerex.community.datastore

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.Serializer
import androidx.datastore.dataStore
import com.google.protobuf.InvalidProtocolBufferException
import com.obnerex.community.proto.GlobalData
import java.io.InputStream
import java.io.OutputStream

private object GlobalDataSerializer : Serializer<GlobalData> {
    override val defaultValue: GlobalData = GlobalData.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): GlobalData = try {
        GlobalData.parseFrom(input)
    } catch (e: InvalidProtocolBufferException) {
        // Turning the parse error into CorruptionException tells DataStore that the stored file is
        // corrupt, instead of surfacing a protobuf error.
        throw CorruptionException("Cannot read global data", e)
    }

    override suspend fun writeTo(t: GlobalData, output: OutputStream) = t.writeTo(output)
}

private val Context.globalDataStore: DataStore<GlobalData> by dataStore("global_data.pb", GlobalDataSerializer)

/**
 * Using applicationContext lets every caller share one store instance, because DataStore allows
 * only one active instance per file.
 */
fun getGlobalData(context: Context): DataStore<GlobalData> = context.applicationContext.globalDataStore
