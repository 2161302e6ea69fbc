package com.obnerex.community.security

import android.graphics.Typeface

/**
 * Optional theming customization: typefaces and button colors.
 */
data class CommunitySSdkUiCustomization(
        val boldTypeface: Typeface? = null,
        val regularTypeface: Typeface? = null,
        val buttonTextColor: Int? = null,
        val buttonBackgroundColor: Int? = null
)
