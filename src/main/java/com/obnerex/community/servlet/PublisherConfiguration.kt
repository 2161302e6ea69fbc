/*
 * Serializable holder for a publisher's org id, URL and JSON feature flags, all of them nullable.
 */
package com.obnerex.community.servlet

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PublisherConfiguration(
    val orgId: String?,
    val url: String?,
    val featureFlags: Map<String, JsonElement>?,
)
