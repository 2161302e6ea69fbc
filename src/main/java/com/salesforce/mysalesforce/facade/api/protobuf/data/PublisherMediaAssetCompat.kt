/*
 * Plain holder for one media asset. As a data class, two assets with equal fields are equal.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.MediaAssetCompat
import com.salesforce.mysalesforce.facade.api.MediaAssetTypeCompat

data class PublisherMediaAssetCompat(
    override val type: MediaAssetTypeCompat,
    override val width: Int,
    override val height: Int,
    override val identifier: String,
) : MediaAssetCompat
