/*
 * Defines the feature flags, each with a fixed string key. The companion maps each key back to its
 * constant, so a stored key can be resolved; matching is case-sensitive and an unknown key gives
 * null.
 */
package com.obnerex.community.featureflags

enum class FeatureFlagName(val key: String) {
    ALLOW_BROWSER_LOGIN("AllowBrowserLogin"),
    SHOW_LOGIN_TITLE_BAR("ShowLoginTitleBar"),
    BIOMETRICS_V2("BiometricsV2"),
    FACADE_CACHING("FacadeCache"),
    SNAPSHOT_DETECTION("snapshotDetection"),
    ENHANCED_DOWNLOADS("EnhancedDownloads"),
    FALSE_LOGINS("falseLogins"),
    AUTH_GUEST_TAB_CHANGE("authGuestTabBehaviorChange"),
    PR_ON_UPGRADE("pushMessagingRegistrationUpgrade"),
    MC_PROFILE_ID("marketingCloudProfileIdSync"),
    DELAY_URL_LOADING("delayUrlLoadingBiometricsV2"),
    WEB_SERVER_FLOW("webServerFlow"),
    SECURITY_SDK_CUSTOMIZATION("SecuritySdkCustomization"),

    // test/debug flags
    NOT_A_FLAG("NotAFlag"),
    TEST_FLAG("TestingFlag");

    companion object {
        /**
         * Built once, when the companion is first used. All keys here are distinct, so no entry
         * overwrites another.
         */
        private val map = values().associateBy { it.key }

        /**
         * Matches exactly, so "falseLogins" gives FALSE_LOGINS while "FalseLogins" gives null.
         */
        fun fromKey(key: String): FeatureFlagName? = map[key]
    }
}
