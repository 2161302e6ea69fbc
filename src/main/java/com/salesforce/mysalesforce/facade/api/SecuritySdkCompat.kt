package com.salesforce.mysalesforce.facade.api

import com.salesforce.mysalesforce.facade.api.securitySdk.UiCustomizationCompat

interface SecuritySdkCompat {
    val enabled: Boolean
    val uiCustomization: UiCustomizationCompat?

    companion object {
        /** The font files of the security screens, in the app's assets under fonts/. */
        const val SSDK_FONT_BOLD = "ssdk_bold.ttf"
        const val SSDK_FONT_REGULAR = "ssdk_regular.ttf"
    }
}
