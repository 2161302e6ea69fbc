/*
 * Pairs the optional bold and regular font strings that FontsCompat declares.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.securitySdk.FontsCompat

data class PublisherFontsCompat(
    override val bold: String?,
    override val regular: String?,
) : FontsCompat
