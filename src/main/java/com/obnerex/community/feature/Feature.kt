/*
 * Feature switches that compute isEnabled again on every read. One reads the parsed native
 * navigation config; the other reads the library feature flags.
 */
package com.obnerex.community.feature

import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.navigation.parsedNativeNavigationJson

interface Feature {
    val isEnabled: Boolean
}

/** On when the community's native navigation enables app updates. */
class ForceAppUpdateFeature : Feature {
    /**
     * A missing navigation config or update config counts as off.
     */
    override val isEnabled get() = parsedNativeNavigationJson?.appUpdateConfig?.enableAppUpdate == true
}

class EnhancedDownloadsFeature : Feature {
    override val isEnabled get() = LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.ENHANCED_DOWNLOADS)
}
