package com.obnerex.community.security

import android.graphics.Typeface

/**
 * Optional theming customization: typefaces and button colors.
 */
data class CommunitySSdkUiCustomization(
        val boldTypeface: Typeface? = null,
        val regularTypeface: Typeface? = null,
        val ctaButtonTextColor: Int? = null,
        val ctaButtonBackgroundColor: Int? = null
)
