/*
 * Holds the connected app's consumer key and callback URL, compared by content.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.ConnectedAppCompat

data class PublisherConnectedAppCompat(
    override val consumerKey: String,
    override val callbackUrl: String,
) : ConnectedAppCompat
