/*
 * Converts a service-provider icon between the protobuf message and its compat form. The icon
 * holds up to six density variants, from low to xxxHigh. Each variant is converted by its own
 * asCompat/asProto pair from this package. On the way back to protobuf, any null compat variant is
 * simply left unset in the message.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mobile.publisher.facade.v3.highOrNull
import com.salesforce.mobile.publisher.facade.v3.lowOrNull
import com.salesforce.mobile.publisher.facade.v3.mediumOrNull
import com.salesforce.mobile.publisher.facade.v3.xHighOrNull
import com.salesforce.mobile.publisher.facade.v3.xxHighOrNull
import com.salesforce.mobile.publisher.facade.v3.xxxHighOrNull
import com.salesforce.mysalesforce.facade.api.MultiAppSsoServiceProviderIconCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherMultiAppSsoServiceProviderIconCompat

internal fun FacadeV3.MultiAppSsoServiceProviderIcon.asCompat(): MultiAppSsoServiceProviderIconCompat {
    // The arguments are positional, so their order from low to xxxHigh must match the
    // constructor's parameter order. Each ...OrNull value is converted only when it is non-null;
    // otherwise null is passed through.
    return PublisherMultiAppSsoServiceProviderIconCompat(
            lowOrNull?.asCompat(),
            mediumOrNull?.asCompat(),
            highOrNull?.asCompat(),
            xHighOrNull?.asCompat(),
            xxHighOrNull?.asCompat(),
            xxxHighOrNull?.asCompat()
    )
}

internal fun MultiAppSsoServiceProviderIconCompat.asProto(): FacadeV3.MultiAppSsoServiceProviderIcon {
    val builder = FacadeV3.MultiAppSsoServiceProviderIcon.newBuilder()

    // Each density is set only when present, so a null variant leaves that message field unset
    // instead of passing null to the builder.
    low?.let {
        builder.setLow(it.asProto())
    }

    medium?.let {
        builder.setMedium(it.asProto())
    }

    high?.let {
        builder.setHigh(it.asProto())
    }

    xHigh?.let {
        builder.setXHigh(it.asProto())
    }

    xxHigh?.let {
        builder.setXxHigh(it.asProto())
    }

    xxxHigh?.let {
        builder.setXxxHigh(it.asProto())
    }

    return builder.build()
}
