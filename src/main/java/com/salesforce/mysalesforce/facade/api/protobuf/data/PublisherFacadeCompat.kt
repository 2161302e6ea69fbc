/*
 * Gathers every setting that FacadeCompat exposes into one immutable data class: app identity and
 * version, platform, connected app, app center, deep links, push, servers, permissions, URL
 * management, branding, security SDK, single sign-on and snapshot detection. Because it is a data
 * class, equals, hashCode, toString, copy and componentN are generated from all eighteen
 * constructor properties.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.AppCenterCompat
import com.salesforce.mysalesforce.facade.api.AppTypeCompat
import com.salesforce.mysalesforce.facade.api.BrandingCompat
import com.salesforce.mysalesforce.facade.api.ConnectedAppCompat
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.MarketingCloudPushCompat
import com.salesforce.mysalesforce.facade.api.MobileOsCompat
import com.salesforce.mysalesforce.facade.api.MultiAppSsoIdentityProviderCompat
import com.salesforce.mysalesforce.facade.api.MultiAppSsoServiceProviderCompat
import com.salesforce.mysalesforce.facade.api.SecuritySdkCompat
import com.salesforce.mysalesforce.facade.api.ServerCompat
import com.salesforce.mysalesforce.facade.api.SnapshotDetectionCompat
import com.salesforce.mysalesforce.facade.api.UrlManagementCompat
import com.salesforce.mysalesforce.facade.api.UserPermissionCompat

/**
 * Only multiAppSsoIdentityProvider is nullable, so the other seventeen values must be given at
 * construction. Any of the five lists may be empty, and equality compares list contents in order.
 */
data class PublisherFacadeCompat(
    override val version: String,
    override val versionCode: String,
    override val appName: String,
    override val appId: String,
    override val appType: AppTypeCompat,
    override val mobileOs: MobileOsCompat,
    override val connectedApp: ConnectedAppCompat,
    override val appCenter: AppCenterCompat,
    override val deepLinkPatterns: List<String>,
    override val marketingCloudPushes: List<MarketingCloudPushCompat>,
    override val servers: List<ServerCompat>,
    override val userPermissions: List<UserPermissionCompat>,
    override val urlManagement: UrlManagementCompat,
    override val branding: BrandingCompat,
    override val securitySDK: SecuritySdkCompat,
    override val multiAppSsoServiceProviders: List<MultiAppSsoServiceProviderCompat>,
    override val multiAppSsoIdentityProvider: MultiAppSsoIdentityProviderCompat?,
    override val snapshotDetection: SnapshotDetectionCompat,
) : FacadeCompat
