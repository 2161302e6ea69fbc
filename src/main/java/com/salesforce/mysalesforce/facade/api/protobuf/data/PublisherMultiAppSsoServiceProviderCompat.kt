/*
 * Value holder for one service provider. serviceIcon comes second in the constructor, unlike the
 * interface's property order, so positional calls must follow this order.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.MultiAppSsoServiceProviderCompat
import com.salesforce.mysalesforce.facade.api.MultiAppSsoServiceProviderIconCompat

data class PublisherMultiAppSsoServiceProviderCompat(
    override val name: String,
    override val serviceIcon: MultiAppSsoServiceProviderIconCompat?,
    override val consumerKey: String,
    override val redirectUri: String,
    override val scheme: String,
) : MultiAppSsoServiceProviderCompat
