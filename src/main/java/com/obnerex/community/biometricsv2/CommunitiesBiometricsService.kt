/*
 * Confirms the device owner through the system's confirm-device-credential screen and reports the
 * outcome to one pending callback. The screen is started by a result launcher that is registered
 * at construction, so the service must be built while the activity can still register for results.
 * Each unconfirmed outcome raises a failure counter in private preferences. Page scripts read and
 * reset that counter through the JavaScript interface methods.
 */
package com.obnerex.community.biometricsv2

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * The biometrics plugin of the login page: checks that the device owner is present by asking for
 * the device credential, and counts the failed checks on the device.
 */
class CommunitiesBiometricsService private constructor(
    private val activity: ComponentActivity,
    private val keyguardManager: KeyguardManager,
) {
    private val prefs = activity.getSharedPreferences("biometrics_v2", Context.MODE_PRIVATE)
    /**
     * Only the latest caller is kept: a second check that starts before the first answers replaces
     * the first callback, which is then never called.
     */
    private var pending: ((Boolean, String?) -> Unit)? = null
    private val confirmation = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        answer(it.resultCode == Activity.RESULT_OK, "The device credential was not confirmed")
    }

    fun checkUserIsDeviceOwner(
        cryptoObject: BiometricPrompt.CryptoObject?,
        callback: (isDeviceOwner: Boolean, error: String?) -> Unit
    ) {
        pending = callback
        @Suppress("DEPRECATION")
        val intent = keyguardManager.createConfirmDeviceCredentialIntent(activity.applicationInfo.loadLabel(activity.packageManager), null)
        // A device with no screen lock gets no intent, so the callback gets false at once and the
        // failure counter still rises.
        if (intent == null) answer(false, "The device has no screen lock") else confirmation.launch(intent)
    }

    private fun answer(isDeviceOwner: Boolean, error: String) {
        // Failures are counted before the callback runs, so a callback that calls
        // shouldShowFailedDialog already sees the new count; the third failure makes it true.
        if (!isDeviceOwner) prefs.edit().putInt(FAILED_ATTEMPTS, prefs.getInt(FAILED_ATTEMPTS, 0) + 1).apply()
        pending?.invoke(isDeviceOwner, if (isDeviceOwner) null else error)
        pending = null
    }

    @JavascriptInterface
    fun shouldShowFailedDialog() = prefs.getInt(FAILED_ATTEMPTS, 0) >= MAX_FAILED_ATTEMPTS

    @JavascriptInterface
    fun resetFailedAttemptCount() = prefs.edit().putInt(FAILED_ATTEMPTS, 0).apply()

    /** The user can fall back to the device passcode. */
    @JavascriptInterface
    fun useFallback() = keyguardManager.isDeviceSecure

    companion object {
        private const val FAILED_ATTEMPTS = "failed_attempts"
        private const val MAX_FAILED_ATTEMPTS = 3

        fun getInstance(activity: ComponentActivity): CommunitiesBiometricsService? =
            activity.getSystemService(KeyguardManager::class.java)?.let { CommunitiesBiometricsService(activity, it) }
    }
}
