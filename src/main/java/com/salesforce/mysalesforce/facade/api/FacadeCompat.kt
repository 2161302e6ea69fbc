/*
 * Declares the app configuration as read-only interfaces, apart from the protobuf classes that
 * carry it, with FacadeCompatImpl mapping between the two. Several sections are interfaces without
 * members, and the identity provider is the only nullable section.
 */
package com.salesforce.mysalesforce.facade.api

/** The facade: the configuration the app is built with. */
interface FacadeCompat {
    val version: String
    val versionCode: String
    val appName: String
    val appId: String
    val appType: AppTypeCompat
    val mobileOs: MobileOsCompat
    val connectedApp: ConnectedAppCompat
    val appCenter: AppCenterCompat
    val deepLinkPatterns: List<String>
    val marketingCloudPushes: List<MarketingCloudPushCompat>
    val servers: List<ServerCompat>
    val userPermissions: List<UserPermissionCompat>
    val urlManagement: UrlManagementCompat
    val branding: BrandingCompat
    val securitySDK: SecuritySdkCompat
    val multiAppSsoServiceProviders: List<MultiAppSsoServiceProviderCompat>
    /**
     * Null means there is no identity provider, and asProto then leaves that field unset.
     */
    val multiAppSsoIdentityProvider: MultiAppSsoIdentityProviderCompat?
    val snapshotDetection: SnapshotDetectionCompat
}

/**
 * Constant names must match FacadeV3.AppType, because the mapping converts by name with valueOf.
 */
enum class AppTypeCompat { PLAYGROUND, PUBLISHER }

enum class MobileOsCompat { ANDROID, IOS }

/** The OAuth client the app signs in with. */
interface ConnectedAppCompat {
    val consumerKey: String
    val callbackUrl: String
}

interface AppCenterCompat

interface MarketingCloudPushCompat

interface UserPermissionCompat

interface UrlManagementCompat

interface BrandingCompat

interface SnapshotDetectionCompat {
    val enabled: Boolean
}

interface ServerCompat {
    val url: String
    val isLwr: Boolean
    val hasSlashS: Boolean
    val label: String
}
