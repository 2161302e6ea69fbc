/*
 * Keeps the signed-in account in state flows and, as JSON, in private preferences.
 * startSessionUpdates has to run at start: it reads the stored account off the main thread and
 * then completes the signal that awaitUserReady waits on. login and logout change the preferences
 * and the flows together.
 */
package com.obnerex.community.service

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.webkit.CookieManager
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.obnerex.community.scopes.BackgroundScope
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.rest.RestClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The signed-in account of the app, kept in its preferences so that a restart stays signed in.
 */
class CommunityUserManager(application: Application) : UserManager {
    private val prefs = application.getSharedPreferences("user", Context.MODE_PRIVATE)
    /**
     * Completed once the stored account has been read; until then isLoggedIn is false even when an
     * account is stored.
     */
    private val ready = CompletableDeferred<Unit>()
    private val account = MutableStateFlow<UserAccount?>(null)
    private val loggedIn = MutableStateFlow(false)

    val isLoggedIn: StateFlow<Boolean> = loggedIn
    val sessionUpdates: StateFlow<UserAccount?> = account

    override val authState get() = if (loggedIn.value) AuthState.IsLoggedIn else AuthState.IsGuest

    override fun getUser(): User = account.value?.let { User.LoggedIn(it.toBundle()) } ?: User.Guest

    val restClient get() = RestClient(RestClient.ClientInfo(account.value?.communityId.orEmpty()))

    /** Loads the stored account. */
    fun startSessionUpdates() {
        BackgroundScope.launch(Dispatchers.IO) {
            // Calls made after the first load has finished do nothing.
            if (!ready.isCompleted) {
                // With nothing stored, the account stays null and the user is a guest.
                prefs.getString(ACCOUNT, null)?.let { set(UserAccount(JSONObject(it).toBundle())) }
                ready.complete(Unit)
            }
        }
    }

    suspend fun awaitUserReady() = ready.await()

    fun login(userAccount: UserAccount) {
        // apply writes in the background, so the flows change at once while the disk write may
        // finish later.
        prefs.edit().putString(ACCOUNT, userAccount.toBundle().toJson().toString()).apply()
        set(userAccount)
    }

    /** Signs out, forgetting the account and the web session. */
    suspend fun logout(logoutAllCommunities: Boolean, logoutReason: CommunityLogoutReason) {
        prefs.edit().remove(ACCOUNT).apply()
        set(null)
        // Cookies are removed on the main thread; passing null means no callback for the result.
        withContext(Dispatchers.Main) { CookieManager.getInstance().removeAllCookies(null) }
        GlobalServices.logger.i("Logged out (all communities: $logoutAllCommunities) because of ${logoutReason.reason}")
    }

    private fun set(userAccount: UserAccount?) {
        // Every change of account goes through here, so loggedIn always follows whether an account
        // is set.
        account.value = userAccount
        loggedIn.value = userAccount != null
    }

    private companion object {
        const val ACCOUNT = "account"

        fun Bundle.toJson(): JSONObject = JSONObject().also { json ->
            keySet().forEach { key ->
                when (@Suppress("DEPRECATION") val value = get(key)) {
                    is Bundle -> json.put(key, value.toJson())
                    // Null values are dropped, so they come back as missing keys.
                    null -> Unit
                    else -> json.put(key, value.toString())
                }
            }
        }

        /**
         * Every non-object value comes back as a string. A Bundle that held an Int 5 therefore
         * reads back with the string "5" under the same key.
         */
        fun JSONObject.toBundle(): Bundle = Bundle().also { bundle ->
            keys().forEach { key ->
                when (@Suppress("DEPRECATION") val value = get(key)) {
                    is JSONObject -> bundle.putBundle(key, value.toBundle())
                    else -> bundle.putString(key, value.toString())
                }
            }
        }
    }
}
