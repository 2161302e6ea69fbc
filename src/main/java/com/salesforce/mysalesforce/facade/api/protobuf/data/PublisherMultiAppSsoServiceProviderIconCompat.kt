/*
 * Holds a service provider's icon at six density levels, from low to xxxHigh. Any level may be
 * null when that size is absent.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.MediaAssetCompat
import com.salesforce.mysalesforce.facade.api.MultiAppSsoServiceProviderIconCompat

data class PublisherMultiAppSsoServiceProviderIconCompat(
    override val low: MediaAssetCompat?,
    override val medium: MediaAssetCompat?,
    override val high: MediaAssetCompat?,
    override val xHigh: MediaAssetCompat?,
    override val xxHigh: MediaAssetCompat?,
    override val xxxHigh: MediaAssetCompat?,
) : MultiAppSsoServiceProviderIconCompat
