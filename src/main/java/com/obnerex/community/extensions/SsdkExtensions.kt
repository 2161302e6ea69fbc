/*
 * Builds the app's Security SDK UI customization from the SDK's own configuration. When the SDK is
 * enabled, has a customization and the feature flag is on, it loads bold and regular typefaces
 * from bundled assets and parses the call-to-action button colors; otherwise it returns null. Each
 * font or color is resolved on its own, so a blank, unloadable or unparseable one is left null
 * while the rest still apply. Font load failures are reported through the given marker scope,
 * which defaults to the global one.
 */
package com.obnerex.community.extensions

import android.app.Application
import android.graphics.Color
import android.graphics.Typeface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setSsdkUiFontLoadErrorAttrs
import com.obnerex.community.security.CommunitySSdkUiCustomization
import com.obnerex.community.service.AppServices
import com.salesforce.mysalesforce.facade.api.SecuritySdkCompat

fun SecuritySdkCompat.communitySecurityUiCustomization(
    application: Application,
    markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope,
): CommunitySSdkUiCustomization? {
    // All three conditions must hold, and the flag is read on every call, so turning it off makes
    // the next call return null.
    return if (this.enabled &&
        this.uiCustomization != null &&
        AppServices.featureFlags.getValue(FeatureFlagName.SECURITY_SDK_CUSTOMIZATION)
    ) {
        // The configured bold name only decides whether to load and labels the error marker; the
        // asset read is always "fonts/" plus the SSDK_FONT_BOLD constant. An empty name counts as
        // missing.
        val boldTypeface =
            uiCustomization?.fonts?.bold?.ifEmpty { null }?.let { fontName ->
                try {
                    Typeface.createFromAsset(
                        application.assets,
                        "fonts/" + SecuritySdkCompat.SSDK_FONT_BOLD,
                    )
                } catch (e: Exception) {
                    val message =
                        e.message ?: "Exception occurred while creating bold typeface instance"
                    GlobalServices.logger.e(message, e)
                    // The marker records the configured font name and the exception message, or
                    // the fallback text when the exception has none.
                    markerScope.mark(GlobalMarker.SsdkUiFontLoadError) {
                        attributes(
                            setSsdkUiFontLoadErrorAttrs(
                                fontName,
                                message,
                            ),
                        )
                    }
                    null
                }
            }

        // Follows the bold path with SSDK_FONT_REGULAR, but a failure here is only marked, not
        // written to the logger.
        val regularTypeface =
            uiCustomization?.fonts?.regular?.ifEmpty { null }?.let { fontName ->
                try {
                    Typeface.createFromAsset(
                        application.assets,
                        "fonts/" + SecuritySdkCompat.SSDK_FONT_REGULAR,
                    )
                } catch (e: Exception) {
                    val message =
                        e.message ?: "Exception occurred while creating regular typeface instance"
                    markerScope.mark(GlobalMarker.SsdkUiFontLoadError) {
                        attributes(
                            setSsdkUiFontLoadErrorAttrs(
                                fontName,
                                message,
                            ),
                        )
                    }
                    null
                }
            }

        // An unparseable color is dropped on its own, as a font that fails to load is.
        val textColor =
            uiCustomization
                ?.colors
                ?.ctaButton
                ?.textColor
                ?.ifEmpty { null }
                ?.let { color -> try { Color.parseColor(color) } catch (e: IllegalArgumentException) { null } }

        // Color.parseColor turns, for example, "#FF0000" into the ARGB int 0xFFFF0000, while an
        // empty string skips parsing and stays null.
        val backgroundColor =
            uiCustomization
                ?.colors
                ?.ctaButton
                ?.backgroundColor
                ?.ifEmpty { null }
                ?.let { color -> try { Color.parseColor(color) } catch (e: IllegalArgumentException) { null } }

        // Any of the four values may be null even though the returned object itself is not.
        CommunitySSdkUiCustomization(
            boldTypeface = boldTypeface,
            regularTypeface = regularTypeface,
            ctaButtonTextColor = textColor,
            ctaButtonBackgroundColor = backgroundColor,
        )
    } else {
        // also keeps null as the result while logging the reason at info level.
        null.also { GlobalServices.logger.i("Security SDK Disabled or Feature Flags is Turned off") }
    }
}
