/*
 * Value holder for the snapshot detection section's single on/off switch.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.SnapshotDetectionCompat

data class PublisherSnapshotDetectionCompat(
    override val enabled: Boolean,
) : SnapshotDetectionCompat
