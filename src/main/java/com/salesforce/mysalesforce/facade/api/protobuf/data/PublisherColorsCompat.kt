/*
 * Holds the optional call-to-action button styling that ColorsCompat declares, as one immutable
 * value.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.securitySdk.ColorsCompat
import com.salesforce.mysalesforce.facade.api.securitySdk.CtaButtonCompat

data class PublisherColorsCompat(
    override val ctaButton: CtaButtonCompat?,
) : ColorsCompat
