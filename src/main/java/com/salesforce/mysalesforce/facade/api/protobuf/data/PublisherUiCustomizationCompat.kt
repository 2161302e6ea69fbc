/*
 * Pairs nullable font and color settings in a data class implementing UiCustomizationCompat, so
 * callers must handle either part being null.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.securitySdk.ColorsCompat
import com.salesforce.mysalesforce.facade.api.securitySdk.FontsCompat
import com.salesforce.mysalesforce.facade.api.securitySdk.UiCustomizationCompat

internal data class PublisherUiCustomizationCompat(
    override val fonts: FontsCompat?,
    override val colors: ColorsCompat?
) : UiCustomizationCompat
