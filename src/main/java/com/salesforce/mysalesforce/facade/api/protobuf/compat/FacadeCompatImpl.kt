/*
 * Converts the protobuf app metadata to the FacadeCompat interfaces and back. Enums are mapped by
 * name through valueOf, so both enum sets must share constant names, and a name missing on the
 * other side throws IllegalArgumentException. Sections without members become singleton objects on
 * the way in and default protobuf instances on the way out, so only their count survives. Nested
 * parts go through their own asCompat and asProto extensions.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.AppTypeCompat
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.MobileOsCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherAppCenterCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherBrandingCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherConnectedAppCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherFacadeCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherMarketingCloudPushCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherSnapshotDetectionCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherUrlManagementCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.PublisherUserPermissionCompat

/**
 * An app type or OS that this client does not know (UNRECOGNIZED) fails with
 * IllegalArgumentException. An identity provider without a scheme becomes null.
 */
internal fun FacadeV3.MobilePublisherAppMetadata.asCompat(): FacadeCompat = PublisherFacadeCompat(
    version = version,
    versionCode = versionCode,
    appName = appName,
    appId = appId,
    appType = AppTypeCompat.valueOf(appType.name),
    mobileOs = MobileOsCompat.valueOf(mobileOs.name),
    connectedApp = PublisherConnectedAppCompat(connectedApp.consumerKey, connectedApp.callbackUrl),
    appCenter = PublisherAppCenterCompat,
    deepLinkPatterns = deepLinkPatternsList,
    marketingCloudPushes = marketingCloudPushesList.map { PublisherMarketingCloudPushCompat },
    servers = serversList.map { it.asCompat() },
    userPermissions = userPermissionsList.map { PublisherUserPermissionCompat },
    urlManagement = PublisherUrlManagementCompat,
    branding = PublisherBrandingCompat,
    securitySDK = securitySdk.asCompat(),
    multiAppSsoServiceProviders = multiAppSsoServiceProvidersList.map { it.asCompat() },
    multiAppSsoIdentityProvider = multiAppSsoIdentityProvider.asCompat(),
    snapshotDetection = PublisherSnapshotDetectionCompat(snapshotDetection.enabled),
)

/**
 * Builds the protobuf message back from a FacadeCompat. Lists are added in order, and each
 * memberless entry is written as a default instance, so three marketing pushes become three empty
 * messages. appCenter, urlManagement and branding get no setter call here and stay at their
 * protobuf defaults. An appType or mobileOs whose name has no FacadeV3 constant throws
 * IllegalArgumentException.
 */
internal fun FacadeCompat.asProto(): FacadeV3.MobilePublisherAppMetadata {
    // The connected app and snapshot detection are passed as builders, and protobuf builds them
    // together with the outer message.
    val builder = FacadeV3.MobilePublisherAppMetadata.newBuilder()
        .setVersion(version)
        .setVersionCode(versionCode)
        .setAppName(appName)
        .setAppId(appId)
        .setAppType(FacadeV3.AppType.valueOf(appType.name))
        .setMobileOs(FacadeV3.MobileOs.valueOf(mobileOs.name))
        .setConnectedApp(
            FacadeV3.ConnectedApp.newBuilder()
                .setConsumerKey(connectedApp.consumerKey)
                .setCallbackUrl(connectedApp.callbackUrl)
        )
        .addAllDeepLinkPatterns(deepLinkPatterns)
        .addAllMarketingCloudPushes(marketingCloudPushes.map { FacadeV3.MarketingCloudPush.getDefaultInstance() })
        .addAllServers(servers.map { it.asProto() })
        .addAllUserPermissions(userPermissions.map { FacadeV3.UserPermission.getDefaultInstance() })
        .setSecuritySdk(securitySDK.asProto())
        .addAllMultiAppSsoServiceProviders(multiAppSsoServiceProviders.map { it.asProto() })
        .setSnapshotDetection(FacadeV3.SnapshotDetection.newBuilder().setEnabled(snapshotDetection.enabled))

    // Protobuf setters reject null: an absent identity provider stays unset.
    multiAppSsoIdentityProvider?.let { builder.setMultiAppSsoIdentityProvider(it.asProto()) }

    return builder.build()
}
