/*
 * Gives each memberless configuration section a single data object. Every mapped entry of such a
 * list is then the same instance, and only the list's length tells the entries apart.
 */
package com.salesforce.mysalesforce.facade.api.protobuf.data

import com.salesforce.mysalesforce.facade.api.AppCenterCompat
import com.salesforce.mysalesforce.facade.api.BrandingCompat
import com.salesforce.mysalesforce.facade.api.MarketingCloudPushCompat
import com.salesforce.mysalesforce.facade.api.UrlManagementCompat
import com.salesforce.mysalesforce.facade.api.UserPermissionCompat

// Sections whose values the app does not read: each is only present.
data object PublisherAppCenterCompat : AppCenterCompat
data object PublisherMarketingCloudPushCompat : MarketingCloudPushCompat
data object PublisherUserPermissionCompat : UserPermissionCompat
data object PublisherUrlManagementCompat : UrlManagementCompat
data object PublisherBrandingCompat : BrandingCompat
