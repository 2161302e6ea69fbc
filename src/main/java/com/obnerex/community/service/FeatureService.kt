/*
 * Contract for a source of the app's list of features.
 */
package com.obnerex.community.service

import com.obnerex.community.feature.Feature

interface FeatureService {
    val features: List<Feature>
}
