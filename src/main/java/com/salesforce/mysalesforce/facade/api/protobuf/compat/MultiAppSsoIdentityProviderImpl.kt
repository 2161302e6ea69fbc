/*
 * Converts the multi-app SSO identity provider, which carries only a scheme, between the protobuf
 * message and its compat form. asCompat returns whatever nullIfNotPresent yields, so callers must
 * handle null. asProto copies the scheme into a new message.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.MultiAppSsoIdentityProviderCompat
import com.salesforce.mysalesforce.facade.api.nullIfNotPresent
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherMultiAppSsoIdentityProviderCompat

internal fun FacadeV3.MultiAppSsoIdentityProvider.asCompat(): PublisherMultiAppSsoIdentityProviderCompat? =
        PublisherMultiAppSsoIdentityProviderCompat(scheme = scheme).nullIfNotPresent()

internal fun MultiAppSsoIdentityProviderCompat.asProto(): FacadeV3.MultiAppSsoIdentityProvider {
    return FacadeV3.MultiAppSsoIdentityProvider.newBuilder()
            .setScheme(this.scheme)
            .build()
}
