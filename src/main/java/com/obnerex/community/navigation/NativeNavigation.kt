package com.obnerex.community.navigation

import com.obnerex.community.json.mapper
import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The native navigation of a community: its menu and its app update settings. */
@Serializable
data class NativeNavigation(val menuItems: List<MenuItem> = emptyList(), val appUpdateConfig: AppUpdateConfig? = null)

@Serializable
data class MenuItem(@Serializable(with = UriSerializer::class) val targetUrl: URI)

@Serializable
data class AppUpdateConfig(val enableAppUpdate: Boolean, val gracePeriod: Int)

private object UriSerializer : KSerializer<URI> {
    override val descriptor = PrimitiveSerialDescriptor("URI", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
    override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())
}

/** The native navigation parsed last. */
var parsedNativeNavigationJson: NativeNavigation? = null
    private set

/** The native navigation of this JSON, kept as the one parsed last; null when it does not parse. */
fun String?.parsePayload(): NativeNavigation? =
    this?.let { runCatching { mapper.decodeFromString<NativeNavigation>(it) }.getOrNull() }
        ?.also { parsedNativeNavigationJson = it }
