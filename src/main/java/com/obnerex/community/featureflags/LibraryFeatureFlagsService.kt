package com.obnerex.community.featureflags

import com.obnerex.community.service.AppServices

/** The feature flags as the app's libraries read them. */
object LibraryFeatureFlagsService {
    val featureFlags: Map<FeatureFlagName, Boolean> get() = AppServices.featureFlags
}
