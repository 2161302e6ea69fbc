/*
 * Converts media assets between the protobuf FacadeV3 message and the MediaAssetCompat interface,
 * in both directions. asCompat builds a PublisherMediaAssetCompat from a received message, and
 * asProto builds a message from any MediaAssetCompat implementation. Width, height and identifier
 * are copied as they are, and only the type needs translating. The two enums are mapped constant
 * for constant by name, so a round trip keeps the same type.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.MediaAssetCompat
import com.salesforce.mysalesforce.facade.api.MediaAssetTypeCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherMediaAssetCompat

internal fun FacadeV3.MediaAsset.asCompat(): MediaAssetCompat {
    return PublisherMediaAssetCompat(
            type = when (requireNotNull(this.type)) {
                FacadeV3.MediaAssetType.STORE_ICON -> MediaAssetTypeCompat.STORE_ICON
                FacadeV3.MediaAssetType.SCREENSHOT -> MediaAssetTypeCompat.SCREENSHOT
                FacadeV3.MediaAssetType.FEATURE_GRAPHIC -> MediaAssetTypeCompat.FEATURE_GRAPHIC
                FacadeV3.MediaAssetType.APP_PREVIEW -> MediaAssetTypeCompat.APP_PREVIEW
                FacadeV3.MediaAssetType.APP_ICON -> MediaAssetTypeCompat.APP_ICON
                FacadeV3.MediaAssetType.ROUND_APP_ICON -> MediaAssetTypeCompat.ROUND_APP_ICON
                FacadeV3.MediaAssetType.SPLASH_ICON -> MediaAssetTypeCompat.SPLASH_ICON
                FacadeV3.MediaAssetType.PUSH_ICON -> MediaAssetTypeCompat.PUSH_ICON
                FacadeV3.MediaAssetType.LAUNCH_SCREEN -> MediaAssetTypeCompat.LAUNCH_SCREEN
                FacadeV3.MediaAssetType.VIDEO -> MediaAssetTypeCompat.VIDEO
                // A proto3 enum getter reports UNRECOGNIZED for a number the generated enum does
                // not define, for example a type the sender knows but this client does not. That
                // value is carried over rather than rejected.
                FacadeV3.MediaAssetType.UNRECOGNIZED -> MediaAssetTypeCompat.UNRECOGNIZED
            },
            width = this.width,
            height = this.height,
            identifier = this.identifier
    )
}

internal fun MediaAssetCompat.asProto(): FacadeV3.MediaAsset {
    return FacadeV3.MediaAsset.newBuilder()
            .setType(
                    when (this.type) {
                        MediaAssetTypeCompat.STORE_ICON -> FacadeV3.MediaAssetType.STORE_ICON
                        MediaAssetTypeCompat.SCREENSHOT -> FacadeV3.MediaAssetType.SCREENSHOT
                        MediaAssetTypeCompat.FEATURE_GRAPHIC -> FacadeV3.MediaAssetType.FEATURE_GRAPHIC
                        MediaAssetTypeCompat.APP_PREVIEW -> FacadeV3.MediaAssetType.APP_PREVIEW
                        MediaAssetTypeCompat.APP_ICON -> FacadeV3.MediaAssetType.APP_ICON
                        MediaAssetTypeCompat.ROUND_APP_ICON -> FacadeV3.MediaAssetType.ROUND_APP_ICON
                        MediaAssetTypeCompat.SPLASH_ICON -> FacadeV3.MediaAssetType.SPLASH_ICON
                        MediaAssetTypeCompat.PUSH_ICON -> FacadeV3.MediaAssetType.PUSH_ICON
                        MediaAssetTypeCompat.LAUNCH_SCREEN -> FacadeV3.MediaAssetType.LAUNCH_SCREEN
                        MediaAssetTypeCompat.VIDEO -> FacadeV3.MediaAssetType.VIDEO
                        MediaAssetTypeCompat.UNRECOGNIZED -> FacadeV3.MediaAssetType.UNRECOGNIZED
                    }
            )
            .setWidth(this.width)
            .setHeight(this.height)
            .setIdentifier(this.identifier)
            .build()
}
