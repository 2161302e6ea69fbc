/*
 * Declares the multi-app SSO configuration: the identity provider's scheme, and each service
 * provider's client settings with an optional icon at six density levels. nullIfNotPresent returns
 * null for a provider whose scheme is empty.
 */
package com.salesforce.mysalesforce.facade.api

interface MultiAppSsoIdentityProviderCompat {
    val scheme: String
}

interface MultiAppSsoServiceProviderCompat {
    val name: String
    val consumerKey: String
    val redirectUri: String
    val scheme: String
    val serviceIcon: MultiAppSsoServiceProviderIconCompat?
}

interface MultiAppSsoServiceProviderIconCompat {
    val low: MediaAssetCompat?
    val medium: MediaAssetCompat?
    val high: MediaAssetCompat?
    val xHigh: MediaAssetCompat?
    val xxHigh: MediaAssetCompat?
    val xxxHigh: MediaAssetCompat?
}

/** An identity provider without a scheme is not configured: null. */
fun <T : MultiAppSsoIdentityProviderCompat> T.nullIfNotPresent(): T? = takeIf { scheme.isNotEmpty() }
