/*
 * Holds the identity provider's scheme. nullIfNotPresent treats an empty one as absent.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.MultiAppSsoIdentityProviderCompat

data class PublisherMultiAppSsoIdentityProviderCompat(
    override val scheme: String,
) : MultiAppSsoIdentityProviderCompat
