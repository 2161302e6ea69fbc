/*
 * Keeps a map of flags for the given scopes, all false at start, and lays values from gater-flag
 * JSON over it. Each update also merges the new flags over the JSON cached in preferences. At the
 * next start, loadOrForceFetch can restore them without a network call. Only when nothing is
 * cached does it fetch the publisher config of the active or current community.
 */
package com.obnerex.community.featureflags

import android.app.Application
import android.content.Context
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.servlet.PublisherConfigServiceImpl
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The feature flags of the app, all off until set, and cached on the device once set.
 */
class FeatureFlagsServiceImpl(
    private val application: Application,
    private val scopes: Set<FeatureFlagName>,
) : FeatureFlagsService {
    private val prefs = application.getSharedPreferences("feature_flags", Context.MODE_PRIVATE)

    /**
     * The map is volatile and is replaced whole on each update rather than changed in place, so
     * readers on other threads see a complete map.
     */
    @Volatile
    override var featureFlags: Map<FeatureFlagName, Boolean> = scopes.associateWith { false }
        private set

    override fun updateGaterFlags(flags: Map<String, JsonElement>) {
        val json = flags[PublisherConfigServiceImpl.FEATURE_FLAGS] as? JsonObject ?: return
        take(json)
        prefs.edit().putString(CACHE, JsonObject(cached().orEmpty() + json).toString()).apply()
    }

    private fun cached() = prefs.getString(CACHE, null)?.let { Json.parseToJsonElement(it).jsonObject }

    private fun take(json: JsonObject) {
        // Entries are dropped when their key is unknown, outside the scopes, or not a JSON
        // boolean. For example, {"a":true,"b":"x"} keeps only a, and only if a names a scoped
        // flag.
        featureFlags = featureFlags + json.mapNotNull { (key, value) ->
            val name = FeatureFlagName.fromKey(key)?.takeIf { it in scopes }
            val enabled = runCatching { value.jsonPrimitive.booleanOrNull }.getOrNull()
            if (name != null && enabled != null) name to enabled else null
        }
    }

    fun isCacheAvailable() = prefs.contains(CACHE)

    /** Takes the cached flags, or else fetches those of the current community. */
    suspend fun loadOrForceFetch() {
        cached()?.let {
            take(it)
            return
        }
        val siteUrl = AppServices.sites.active.value?.url ?: CurrentCommunityUrlManager.getCurrentCommunityUrl().toString()
        val version = application.packageManager.getPackageInfo(application.packageName, 0).versionName.orEmpty()
        PublisherConfigServiceImpl().fetchPublisherConfig(siteUrl, version)?.featureFlags?.let {
            updateGaterFlags(mapOf(PublisherConfigServiceImpl.FEATURE_FLAGS to JsonObject(it)))
        }
    }

    private companion object {
        const val CACHE = "flags"
    }
}
