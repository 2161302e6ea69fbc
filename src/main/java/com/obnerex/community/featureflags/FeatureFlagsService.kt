package com.obnerex.community.featureflags

import kotlinx.serialization.json.JsonElement

interface FeatureFlagsService {
    val featureFlags: Map<FeatureFlagName, Boolean>

    /** Takes the flags of the `featureFlags` object of [flags]. */
    fun updateGaterFlags(flags: Map<String, JsonElement>)

    companion object {
        /** The flags the app keeps. */
        val featureFlagScopes: Set<FeatureFlagName> = FeatureFlagName.values().toSet()
    }
}
