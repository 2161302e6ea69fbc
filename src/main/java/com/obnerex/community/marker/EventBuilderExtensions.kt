/*
 * Extension functions on the analytics InstrumentationEventBuilder that attach attribute sets for
 * particular marker events. Most write key/value pairs through setAttributes.
 * setPushNotificationType and the feature-flag helpers instead build a JSONObject and hand it to
 * attributes. setSnapshotDetection and setSsdkUiFontLoadErrorAttrs only build and return a
 * JSONObject without touching the builder, which leaves attaching it to the caller. URLs given to
 * setAction pass through a private redaction that hides any query string.
 */
package com.obnerex.community.marker

import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.model.AuthState
import com.obnerex.community.push.NotificationType
import com.obnerex.community.service.PlayPubServices
import com.obnerex.community.service.UserManager
import com.obnerex.community.uri.Location2
import com.obnerex.community.utils.AppUtils
import com.obnerex.community.webview.OverrideUrlLoadingAction
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import org.json.JSONObject
import java.net.URI
import java.util.UUID

fun InstrumentationEventBuilder.setPlaygroundUsageSnapshot(
    communityUrl: URI,
    loginUrl: URI,
    urlSource: IsCommunitySelectedUrlSource,
    orgId: String?,
    isUserLoggedIn: Boolean,
) {
    // A null orgId becomes the literal "orgId:not_logged_in", and UrlSource records the enum
    // constant's name.
    setAttributes(
        "CommunityURL" to communityUrl.toString(),
        "LoginURL" to loginUrl.toString(),
        "OrgID" to (orgId ?: "orgId:not_logged_in"),
        "UrlSource" to urlSource.name,
        "UserLoggedIn" to isUserLoggedIn
    )
}

fun InstrumentationEventBuilder.setColdStart(wasProcessCreated: Boolean) {
    setAttributes("wasAppCreated" to wasProcessCreated)
}

fun InstrumentationEventBuilder.setAppCenterDiagnosticId(id: UUID) {
    setAttributes("diagnosticId" to id)
}

fun InstrumentationEventBuilder.setPushNotificationType(notificationType: NotificationType) {
    // Starts from the attributes that buildEventAttr derives from the global user manager, then
    // adds "type" as the notification type's simple class name. A class with no simple name yields
    // the string "null".
    attributes(buildEventAttributesObj(buildEventAttr(GlobalServices.userManager)).apply {
        put("type", "${notificationType::class.simpleName}")
    })
}

fun InstrumentationEventBuilder.setTab(idx: Int) {
    setAttributes("index" to idx)
}

fun InstrumentationEventBuilder.setCause(cause: SessionRefreshCause) {
    setAttributes("cause" to cause.name)
}

fun InstrumentationEventBuilder.setAction(
    action: OverrideUrlLoadingAction, url: String?,
) {
    // Both nested when expressions must cover every case, so a new action or location subtype
    // needs a label here. A missing url and one that fails to parse both end up as "(no url)".
    setAttributes(
        "action" to when (action) {
            OverrideUrlLoadingAction.ShowErrorToast -> "ShowErrorToast"
            is OverrideUrlLoadingAction.ShowLocation -> when (val location = action.location) {
                Location2.FrontDoor -> "RefreshSessionOrLogin"
                is Location2.Managed.Logout -> "PerformLogout"
                is Location2.Managed.External -> "ExternalUrl"
                is Location2.Managed.ExternalBrowser -> "ExternalBrowser"
                is Location2.Managed.InAppBrowser -> "InAppBrowser"
                is Location2.Managed.WithinApp -> "WithinApp"
                is Location2.Managed.SharedCookie -> "SharedCookie"
            }
        },
        "url" to (url?.redact() ?: "(no url)"),
    )
}

fun InstrumentationEventBuilder.setIsLoggedIn(userManager: UserManager) {
    setAttributes("isUserLoggedIn" to (userManager.authState == AuthState.IsLoggedIn))
}

/**
 * runCatching turns any URI parse failure into null instead of throwing.
 */
private fun String.redact(): Any? = runCatching { URI(this).redact() }.getOrNull()

private fun URI.redact(): Any = if (query.isNullOrBlank()) this else "${URI(scheme, authority, path, null, null)} (query hidden)"

fun InstrumentationEventBuilder.setDeepLink(
    deepLink: DeepLink,
    markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope
) {
    // isColdStart reflects whether the AppColdStart marker is currently started in the given
    // scope, which defaults to the global one.
    setAttributes(
        "source" to deepLink.source.toString(),
        "isColdStart" to  markerScope.isStarted(GlobalMarker.AppColdStart)
    )
}

fun InstrumentationEventBuilder.setIsSuccess(isSuccess: Boolean) {
    setAttributes("isSuccess" to isSuccess)
}

fun InstrumentationEventBuilder.setSnapshotDetection(enable: Boolean): JSONObject {
    return JSONObject().apply {
        // With no cached site the value is null, and org.json's put removes the key instead of
        // storing null.
        put("communityType", PlayPubServices.sites.cachedSite?.communityType?.markerName)
        put("isUserLoggedIn", AppUtils.isUserLoggedIn())
        put("enabled", enable)
    }
}

fun InstrumentationEventBuilder.setSsdkUiFontLoadErrorAttrs(fontName: String, errorReason: String): JSONObject {
    return JSONObject().apply {
        put("communityType", PlayPubServices.sites.cachedSite?.communityType?.markerName)
        put("isUserLoggedIn", AppUtils.isUserLoggedIn())
        put("errorReason", errorReason)
        put("fontName", fontName)
    }
}

/**
 * Success events carry "flags" and no "errorReason".
 */
fun InstrumentationEventBuilder.setFeatureFlagsSuccessAttrs(isServlet: Boolean, flags: Any) {
    setFeatureFlagsAttrs(isServlet = isServlet, flags = flags, errorReason = null)
}

/**
 * Failure events carry "errorReason" and no "flags".
 */
fun InstrumentationEventBuilder.setFeatureFlagsFailureAttrs(isServlet: Boolean, errorReason: String) {
    setFeatureFlagsAttrs(isServlet = isServlet, flags = null, errorReason = errorReason)
}

private fun InstrumentationEventBuilder.setFeatureFlagsAttrs(
    isServlet: Boolean,
    flags: Any?,
    errorReason: String?,
) = JSONObject().apply {
    // Unlike the other builders, this stores the communityType value itself rather than its
    // markerName. flags and errorReason are added only when non-null, and isServlet picks the
    // source label "Servlet" or "HAM".
    put("communityType", PlayPubServices.sites.cachedSite?.communityType)
    put("isUserLoggedIn", AppUtils.isUserLoggedIn())
    put("source", if (isServlet) "Servlet" else "HAM")
    flags?.let { put("flags", it) }
    errorReason?.let { put("errorReason", it) }
}.let { attributes(it) }
