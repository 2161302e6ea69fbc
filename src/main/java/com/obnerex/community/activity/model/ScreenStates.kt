package com.obnerex.community.activity.model

/** What the main screen shows. */
enum class Experience { Splash, InvalidWebkitError, NativeNav, HostedLogin }

sealed class ContentExperience {
    object NativeNav : ContentExperience()
}

/** What the main screen does about the notification permission. */
enum class PermissionUiAction { RequestPermission, ShowGranted, ShowDenied, ShowRationale, AlreadyGranted }

/** Which preload checks run: all of them, or none after a session refresh. */
enum class RunPreloadCheck { RunAll, RunSessionRefresh }

enum class BiometricsState { Gone }
