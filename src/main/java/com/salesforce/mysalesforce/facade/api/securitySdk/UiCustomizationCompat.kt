/*
 * Declares the optional fonts and button colours of the security screens. Every level is nullable.
 */
package com.salesforce.mysalesforce.facade.api.securitySdk

interface UiCustomizationCompat {
    val fonts: FontsCompat?
    val colors: ColorsCompat?
}

interface FontsCompat {
    val bold: String?
    val regular: String?
}

interface ColorsCompat {
    val ctaButton: CtaButtonCompat?
}

interface CtaButtonCompat {
    val textColor: String?
    val backgroundColor: String?
}
