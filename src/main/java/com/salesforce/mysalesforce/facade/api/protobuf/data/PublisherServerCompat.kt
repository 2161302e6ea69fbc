/*
 * Value holder for one server entry: its URL, display label and two boolean flags.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.ServerCompat

data class PublisherServerCompat(
    override val url: String,
    override val isLwr: Boolean,
    override val hasSlashS: Boolean,
    override val label: String,
) : ServerCompat
