/*
 * Converts Security SDK settings between the protobuf FacadeV3 messages and the compat interfaces.
 * The tree nests SecuritySdk, UiCustomization, Fonts and Colors, and Colors holds a CtaButton.
 * Each level has its own asCompat and asProto, and each calls the level below, so one call at the
 * top converts the whole tree. Reading from protobuf always builds every nested object, because
 * message getters return a default instance when a field is unset. Writing skips null compat
 * values, so those fields stay unset in the message.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.SecuritySdkCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherColorsCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherCtaButtonCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherFontsCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherSecuritySdkCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherUiCustomizationCompat
import com.salesforce.mysalesforce.facade.api.securitySdk.ColorsCompat
import com.salesforce.mysalesforce.facade.api.securitySdk.CtaButtonCompat
import com.salesforce.mysalesforce.facade.api.securitySdk.FontsCompat
import com.salesforce.mysalesforce.facade.api.securitySdk.UiCustomizationCompat

internal fun FacadeV3.SecuritySdk.asCompat(): SecuritySdkCompat {
    return PublisherSecuritySdkCompat(
            enabled = enabled,
            uiCustomization = uiCustomization.asCompat()
    )
}

internal fun FacadeV3.UiCustomization.asCompat(): UiCustomizationCompat {
    return PublisherUiCustomizationCompat(
            fonts = fonts.asCompat(),
            colors = colors.asCompat()
    )
}

internal fun FacadeV3.Fonts.asCompat(): FontsCompat {
    return PublisherFontsCompat(
            bold = bold,
            regular = regular
    )
}

internal fun FacadeV3.Colors.asCompat(): ColorsCompat {
    return PublisherColorsCompat(
            ctaButton = ctaButton.asCompat()
    )
}

internal fun FacadeV3.CtaButton.asCompat(): CtaButtonCompat {
    return PublisherCtaButtonCompat(
            textColor = textColor,
            backgroundColor = backgroundColor
    )
}

internal fun SecuritySdkCompat.asProto(): FacadeV3.SecuritySdk {
    val builder = FacadeV3.SecuritySdk.newBuilder()
            .setEnabled(enabled)

    // A null uiCustomization leaves the field unset. Reading that message back with asCompat then
    // gives a customization built from the default instance, not null.
    uiCustomization?.asProto()?.let {
        builder.setUiCustomization(it)
    }

    return builder.build()
}

internal fun UiCustomizationCompat.asProto(): FacadeV3.UiCustomization {
    val builder = FacadeV3.UiCustomization.newBuilder()

    fonts?.asProto()?.let {
        builder.setFonts(it)
    }

    colors?.asProto()?.let {
        builder.setColors(it)
    }

    return builder.build()
}

/**
 * Fonts, like the CTA button colours below, are optional field by field. Only non-null values
 * reach the builder, and the rest keep their message defaults.
 */
internal fun FontsCompat.asProto(): FacadeV3.Fonts {
    val builder = FacadeV3.Fonts.newBuilder()

    bold?.let {
        builder.setBold(it)
    }

    regular?.let {
        builder.setRegular(it)
    }

    return builder.build()
}

internal fun ColorsCompat.asProto(): FacadeV3.Colors {
    val builder = FacadeV3.Colors.newBuilder()

    ctaButton?.asProto()?.let {
        builder.setCtaButton(it)
    }

    return builder.build()
}

internal fun CtaButtonCompat.asProto(): FacadeV3.CtaButton {
    val builder = FacadeV3.CtaButton.newBuilder()

    textColor?.let {
        builder.setTextColor(it)
    }

    backgroundColor?.let {
        builder.setBackgroundColor(it)
    }

    return builder.build()
}
