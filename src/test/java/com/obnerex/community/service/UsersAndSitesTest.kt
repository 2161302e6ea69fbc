/*
 * Robolectric tests for session cookies, navigation-item cookies and host derivation, sign-in
 * state that survives a new user manager, and site activation. The cookie functions read menu
 * items from the navigation payload set by parsePayload. The @After hook resets that payload so
 * one test's items never reach another. Suspend calls that need the main thread go through onMain,
 * which drives the paused main looper until they finish. The cookie manager is replaced by Jar,
 * which records every cookie set and counts flushes.
 */
package com.obnerex.community.service

import android.os.Looper.getMainLooper
import android.webkit.RoboCookieManager
import android.webkit.ValueCallback
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.model.User
import com.obnerex.community.navigation.parsePayload
import com.obnerex.community.signIn
import com.obnerex.community.sites.CommunityType
import com.obnerex.community.testAccount
import com.obnerex.community.waitUntil
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.auth.OAuth2
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsersAndSitesTest {
    /**
     * Records each cookie as "url value" and still passes it on to Robolectric's manager. It
     * counts flush calls instead of flushing, so tests can check how many batches were written.
     */
    private class Jar : RoboCookieManager() {
        val set = mutableListOf<String>()
        var flushed = 0
        override fun setCookie(url: String, value: String, callback: ValueCallback<Boolean>?) {
            set += "$url $value"
            super.setCookie(url, value, callback)
        }
        override fun flush() { flushed++ }
    }

    /**
     * The block runs on the main dispatcher, and the main looper is idled in 50 ms steps until it
     * completes. Without idling, the task posted to the main looper would never run. The await
     * returns the result or rethrows the block's failure.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        val d = MainScope().async { block() }
        waitUntil { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); d.isCompleted }
        return runBlocking { d.await() }
    }

    private val u = "https://community.example.com/s"
    private val h = "https://community.example.com"
    /**
     * The cast fails with ClassCastException unless the facade's build type is Publisher.
     */
    private val facadeUrl get() = (GlobalServices.facade.buildTypeX as BuildTypeX.Publisher).communityServer.url

    /**
     * The community URL defaults to the account's own URL, so tests can pass another URL or a bad
     * one to probe host handling.
     */
    private fun reduced(a: UserAccount, url: String? = a.communityUrl) =
        ReducedUserAccount(a.authToken, url, a.instanceServer, a.additionalOauthValues)

    /**
     * Parsing an empty object clears the menu items after each test.
     */
    @After
    fun clean() { "{}".parsePayload() }

    @Test
    fun sidCookies() {
        """{"menuItems":[{"targetUrl":"$u/topics"},{"targetUrl":"https://other.example.org/s"},{"targetUrl":"$u"}]}""".parsePayload()
        // The cookie- prefix is expected to be dropped from names (clientSrc, sid_Client), while
        // __Secure-has-sid keeps its name.
        val oauth = mapOf("cookie-clientSrc" to "c", "cookie-sid_Client" to "sc", "__Secure-has-sid" to "1")
        val jar = Jar()
        assertTrue(onMain { setSidCookies(reduced(testAccount(oauthValues = oauth)), cookieManager = jar) })
        // Three URLs times four cookies give 12 entries. The URLs are the community URL, its host,
        // and the menu item on the same host. The other.example.org item is left out, and the
        // duplicate $u item must not add a second set.
        val want = listOf(u, h, "$u/topics").flatMap { url ->
            listOf("sid=token", "clientSrc=c", "sid_Client=sc", "__Secure-has-sid=1").map { "$url $it" }
        }
        assertEquals(want.sorted(), jar.set.sorted())
        // All 12 cookies must be written with a single flush.
        assertEquals(1, jar.flushed)

        runBlocking {
            // A null token or a null community URL must return false without setting or flushing
            // anything, so the counts stay at 12 and 1.
            assertFalse(setSidCookies(reduced(testAccount(token = null)), cookieManager = jar))
            assertFalse(setSidCookies(reduced(testAccount(communityUrl = null)), cookieManager = jar))
        }
        assertEquals(12, jar.set.size)
        assertEquals(1, jar.flushed)
    }

    @Test
    fun naviItemsAndHost() {
        """{"menuItems":[{"targetUrl":"https://COMMUNITY.example.com/m"},{"targetUrl":"https://other.example.org/s"}]}""".parsePayload()
        // The sidCookieName value names the cookie. The menu item host must match regardless of
        // case but keep its URL as written, and the host cookie comes after it.
        val cookies = addCookiesForNaviItems(reduced(testAccount(oauthValues = mapOf("sidCookieName" to "sid_x"))))
        assertEquals(
            listOf(SetCookie("https://COMMUNITY.example.com/m", "sid_x", "token"), SetCookie(h, "sid_x", "token")),
            cookies
        )
        // When the community URL is on another host, no menu item matches and the result is empty,
        // with not even a host cookie.
        assertTrue(addCookiesForNaviItems(reduced(testAccount(), "https://elsewhere.example.net/s")).isEmpty())

        // The host is the scheme plus host part of the URL.
        assertEquals(h, reduced(testAccount()).host)
        // A URL without a scheme has no host, so the result is null.
        assertNull(reduced(testAccount(), "community/s").host)
        // A URL with a space in its host must come back whole as its own host.
        assertEquals("https://bad host/s", reduced(testAccount(), "https://bad host/s").host)
    }

    @Test
    fun signInState() {
        val app = RuntimeEnvironment.getApplication()
        // Builds a fresh manager, starts its session updates and waits until the user is ready.
        // This shows what was persisted, not what the first manager holds in memory.
        fun restarted() = CommunityUserManager(app).apply { startSessionUpdates(); runBlocking { awaitUserReady() } }
        val users = GlobalServices.userManager
        signIn(testAccount(oauthValues = mapOf("k" to "v")))
        assertTrue(users.isLoggedIn.value)
        assertEquals("005user", (users.getUser() as User.LoggedIn).bundle.getString(UserAccount.USER_ID))
        // Waits for the first non-null session update, since the flow may still hold null right
        // after sign-in.
        assertEquals("005user", runBlocking { users.sessionUpdates.first { it != null } }!!.userId)

        val again = restarted()
        assertTrue(again.isLoggedIn.value)
        // The new manager must restore the token, the extra OAuth values and the community id from
        // storage.
        assertEquals("token", again.sessionUpdates.value!!.authToken)
        assertEquals(mapOf("k" to "v"), again.sessionUpdates.value!!.additionalOauthValues)
        assertEquals("0DBcommunity", again.restClient.clientInfo.communityId)

        // Logout runs through onMain because it must finish on the main thread before the checks
        // below.
        onMain { users.logout(false, CommunityLogoutReason(OAuth2.LogoutReason.USER_LOGOUT)) }
        assertFalse(users.isLoggedIn.value)
        assertEquals(User.Guest, users.getUser())
        // A fresh manager after logout must read Guest, so logout clears the stored account as
        // well as the state in memory.
        assertEquals(User.Guest, restarted().getUser())
    }

    @Test
    fun sites() {
        val sites = AppServices.sites
        // The active site is filled in after start-up, so the test waits for it before reading.
        waitUntil { sites.active.value != null }
        val first = sites.active.value!!
        // The first site must be the facade's community server URL, active, cached, and the only
        // one listed.
        assertEquals(facadeUrl, first.url)
        assertTrue(first.isActive)
        assertEquals(first, sites.cachedSite)
        assertEquals(listOf(first), runBlocking { sites.allSites().first() })

        // Activating a second URL must switch the current site type to LWR. The list must then
        // hold the first site marked inactive, followed by the new active site, in that order.
        AppServices.activateSite("https://second.example.com/s", CommunityType.LWR)
        waitUntil { sites.active.value?.url == "https://second.example.com/s" }
        assertEquals(CommunityType.LWR, sites.currentSiteType)
        assertEquals(
            listOf(first.copy(isActive = false), sites.active.value),
            runBlocking { sites.allSites().first() }
        )
    }
}
