/*
 * Extensions that put attributes on instrumentation events, plus small enums and a wrapper that
 * describe markers.
 */
package com.obnerex.community.marker

import com.obnerex.community.ailtn.EventAttributes
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import com.salesforce.androidsdk.auth.OAuth2
import org.json.JSONObject

/** Adds the attributes to those the event already has. */
fun InstrumentationEventBuilder.setAttributes(vararg attributes: Pair<String, Any>) {
    // Puts the pairs into the builder's existing attributes object and sets it back, so matching
    // keys are overwritten and other keys are kept.
    attributes(this.attributes.apply { attributes.forEach { (key, value) -> put(key, value) } })
}

fun InstrumentationEventBuilder.setEventAttributes(attrs: EventAttributes) {
    // Replaces any earlier attributes. JSONObject.put drops a key whose value is null, so a null
    // community type or error message is left out.
    attributes(buildEventAttributesObj(attrs))
}

fun buildEventAttributesObj(attrs: EventAttributes): JSONObject = JSONObject()
    .put("isUserLoggedIn", attrs.isUserLoggedIn)
    .put("communityType", attrs.communityType?.markerName)
    .put("errorReason", attrs.errorMessage)

enum class SessionRefreshCause { Expired, AppResumed, UserRequested }

enum class IsCommunitySelectedUrlSource { Facade, Playground, DeepLink }

data class CommunityLogoutReason(val reason: OAuth2.LogoutReason)
