/*
 * Carries the call-to-action button's text and background colors as nullable strings for
 * CtaButtonCompat.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.securitySdk.CtaButtonCompat

data class PublisherCtaButtonCompat(
    override val textColor: String?,
    override val backgroundColor: String?,
) : CtaButtonCompat
