/*
 * Implements FeatureService with a fixed, read-only list of feature objects.
 */
package com.obnerex.community.service

import com.obnerex.community.feature.EnhancedDownloadsFeature
import com.obnerex.community.feature.Feature
import com.obnerex.community.feature.ForceAppUpdateFeature

class FeatureServiceImpl : FeatureService {
    /**
     * Created once per instance, in this order.
     */
    override val features: List<Feature> = listOf(
        ForceAppUpdateFeature(),
        EnhancedDownloadsFeature()
    )
}
