package com.obnerex.community.app

import com.obnerex.community.facade.FacadeRepository
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.service.AppServices

/** Keeps the stored facade only while facade caching is on. */
class FacadeManager(private val repository: FacadeRepository) {
    suspend fun update() {
        if (!AppServices.featureFlags.getValue(FeatureFlagName.FACADE_CACHING)) {
            repository.cleanFacade()
        }
    }
}
