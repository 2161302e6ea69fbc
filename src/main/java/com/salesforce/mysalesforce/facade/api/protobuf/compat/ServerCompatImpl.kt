/*
 * Converts a server entry, made of url, isLwr, hasSlashS and label, between the protobuf message
 * and the compat interface. All four fields are copied unchanged in both directions, without the
 * null checks the other converters apply.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.ServerCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherServerCompat

internal fun FacadeV3.Server.asCompat(): ServerCompat {
    return PublisherServerCompat(
            url = url,
            isLwr = isLwr,
            hasSlashS = hasSlashS,
            label = label
    )
}

internal fun ServerCompat.asProto(): FacadeV3.Server {
    return FacadeV3.Server.newBuilder()
            .setUrl(url)
            .setIsLwr(isLwr)
            .setHasSlashS(hasSlashS)
            .setLabel(label)
            .build()
}
