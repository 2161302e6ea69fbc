/*
 * Describes one image or video asset of the app by kind, pixel size and identifier.
 */
package com.salesforce.mysalesforce.facade.api

interface MediaAssetCompat {
    val type: MediaAssetTypeCompat
    val width: Int
    val height: Int
    val identifier: String
}

enum class MediaAssetTypeCompat {
    STORE_ICON,
    SCREENSHOT,
    FEATURE_GRAPHIC,
    APP_PREVIEW,
    APP_ICON,
    ROUND_APP_ICON,
    SPLASH_ICON,
    PUSH_ICON,
    LAUNCH_SCREEN,
    VIDEO,
    UNRECOGNIZED,
}
