package com.obnerex.community

import android.os.Bundle
import android.os.Looper
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.LoggerImpl
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.accounts.UserAccount
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The marker events logged in this test, named [name] when given. */
fun markers(name: String? = null): List<JSONObject> = ShadowLog.getLogsForTag(LoggerImpl.TAG)
    .filter { it.msg.startsWith("Marker ") }
    .map { JSONObject(it.msg.removePrefix("Marker ")) }
    .filter { name == null || it.getString("name") == name }

/** An account as the login screen completes it. */
fun testAccount(
    token: String? = "token",
    communityUrl: String? = "https://community.example.com/s",
    oauthValues: Map<String, String> = emptyMap(),
) = UserAccount(Bundle().apply {
    putString(UserAccount.USER_ID, "005user")
    putString(UserAccount.ORG_ID, "00Dorg")
    putString(UserAccount.EMAIL, "user@example.com")
    putString(UserAccount.AUTH_TOKEN, token)
    putString(UserAccount.COMMUNITY_URL, communityUrl)
    putString(UserAccount.COMMUNITY_ID, "0DBcommunity")
    putBundle(UserAccount.ADDITIONAL_OAUTH_VALUES, Bundle().apply { oauthValues.forEach { (k, v) -> putString(k, v) } })
})

/** Waits for the start-up's upgrade handling, which logs out on a fresh install. */
fun awaitStartUp() = waitUntil { ShadowLog.getLogsForTag(LoggerImpl.TAG).any { it.msg.startsWith("Logged out") } }

fun signIn(account: UserAccount = testAccount()) {
    awaitStartUp()
    GlobalServices.userManager.login(account)
}

/** Sets feature flags, by their keys, as a page or the publisher configuration would. */
fun flags(vararg values: Pair<String, Boolean>) = AppServices.updateGaterFlags(
    mapOf("featureFlags" to JsonObject(values.associate { (key, on) -> key to JsonPrimitive(on) }))
)
