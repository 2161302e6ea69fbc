/*
 * Names of app-wide markers. MarkerScopeImpl uses each name's toString as the event name.
 */
package com.obnerex.community.marker

enum class GlobalMarker {
    AppColdStart,
    AuthConfigFailed,
    AuthConfigSuccessful,
    FeatureFlags,
    GaterFlagsFetch,
    LoginOAuth,
    NativeLoad,
    NativeLoginAuthenticated,
    NativeLoginLoadingUrl,
    PreloadCheckFailed,
    PreloadCheckSuccessful,
    ProcessCreated,
    PublishedWithUiAvailable,
    PushNotRegisteredOnUpgrade,
    PushRegisteredOnUpgrade,
    SsdkUiFontLoadError,
}
