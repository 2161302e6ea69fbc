/*
 * Converts a multi-app SSO service provider between the protobuf message and its compat form, and
 * hands the nested service icon to the icon converters in this package. Name, consumer key,
 * redirect URI and scheme are copied directly in both directions.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.MultiAppSsoServiceProviderCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherMultiAppSsoServiceProviderCompat

internal fun FacadeV3.MultiAppSsoServiceProvider.asCompat(): PublisherMultiAppSsoServiceProviderCompat {
    return PublisherMultiAppSsoServiceProviderCompat(
            name = name,
            serviceIcon = serviceIcon.asCompat(),
            consumerKey = consumerKey,
            redirectUri = redirectUri,
            scheme = scheme
    )
}

internal fun MultiAppSsoServiceProviderCompat.asProto(): FacadeV3.MultiAppSsoServiceProvider {
    val builder = FacadeV3.MultiAppSsoServiceProvider.newBuilder()
            .setName(name)
            .setConsumerKey(consumerKey)
            .setRedirectUri(redirectUri)
            .setScheme(scheme)

    // The icon is optional on the compat side. When it is null, the message field is left unset
    // instead of being built.
    serviceIcon?.let {
        builder.serviceIcon = it.asProto()
    }

    return builder.build()
}
