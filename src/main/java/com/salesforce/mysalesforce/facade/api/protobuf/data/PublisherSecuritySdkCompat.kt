/*
 * Carries an enabled flag and a nullable UI customization as an immutable data class that
 * satisfies SecuritySdkCompat.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.SecuritySdkCompat
import com.salesforce.mysalesforce.facade.api.securitySdk.UiCustomizationCompat

internal data class PublisherSecuritySdkCompat(
    override val enabled: Boolean,
    override val uiCustomization: UiCustomizationCompat?
) : SecuritySdkCompat
