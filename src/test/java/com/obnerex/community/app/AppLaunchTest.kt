/*
 * Checks app start-up through CommunitiesAppPresenter.onCreate, the handling of a signed-in
 * account across an upgrade, screen security and re-authentication on return from the background,
 * log publishing, and marker attributes. An upgrade is simulated by writing a stored version code
 * to the upgrade preferences before calling onCreate. Tests then wait for asynchronous effects in
 * shared preferences, the user manager or markers. Tests that change facade data clean it in
 * finally, so later reads start from the asset again.
 */
package com.obnerex.community.app

import android.app.*
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.obnerex.community.*
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.datastore.getGlobalData
import com.obnerex.community.proto.GlobalData.BiometricsV2EnrollmentStatus.ENROLLED
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.facade.FacadeRepository
import com.obnerex.community.flags
import com.obnerex.community.marker.*
import com.obnerex.community.model.User
import com.obnerex.community.push.NotificationType
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.*
import com.obnerex.community.uri.Location2
import com.obnerex.community.webview.OverrideUrlLoadingAction.*
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import com.obnerex.community.lifecyclecallback.CommunityActivityLifeCycleCallback as Cb

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    /**
     * Getters, so every access reads the current application and services rather than values
     * captured at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val g = GlobalServices
    private val users get() = g.userManager
    /**
     * Push registration state, stored per user; the tests look up the test user's key 005user.
     */
    private val push get() = app.getSharedPreferences("push_registration", 0)

    /**
     * The version code is written before onCreate, so the presenter reads it as the version the
     * app is upgrading from.
     */
    private fun start(version: Int) {
        app.getSharedPreferences("upgrade", 0).edit().putInt("version_code", version).commit()
        CommunitiesAppPresenter(app).onCreate()
    }

    private fun clean() = runBlocking { FacadeRepository(app.facadeDataStore).cleanFacade() }

    /**
     * Binds the global services to the application before logging in the test account.
     */
    private fun signedIn() = g.bind(app).also { users.login(testAccount()) }

    @Test
    fun launch() {
        assertSame(app, CommunitySecurity.appContext())
        // Before any activation, the active site is the one the facade provides.
        assertEquals("https://community.example.com/s", AppServices.sites.active.value?.url)
        assertEquals("community-mobile", g.sdkManager().clientId)
        signIn()
        // The previous community URL is written asynchronously after sign-in.
        waitUntil { app.getSharedPreferences("community", 0).contains("previous_community_url") }
        assertEquals(1, markers("ProcessCreated").size)
        // No site type is set until the facade holds a Marketing Cloud push entry; a new start
        // then sets it to Aura.
        assertNull(g.pushNotificationsManager.siteType)
        try {
            runBlocking { app.facadeDataStore.updateData { it.toBuilder().addMarketingCloudPushes(FacadeV3.MarketingCloudPush.getDefaultInstance()).build() } }
            CommunitiesAppPresenter(app).onCreate()
            waitUntil { g.pushNotificationsManager.siteType == "Aura" }
        } finally { clean() }
    }

    @Test
    @Config(application = Application::class)
    fun upgradeFromOld() {
        signedIn()
        val store = app.facadeDataStore
        runBlocking {
            // Loads the runtime facade into the store, then adds snapshot detection to it.
            FacadeRepository(store).getRuntimeFacade(false) {}
            store.updateData { it.toBuilder().setSnapshotDetection(FacadeV3.SnapshotDetection.getDefaultInstance()).build() }
        }
        try {
            start(1)
            // Starting from version 1 with a signed-in user registers push for that user.
            waitUntil { push.getBoolean("005user", false) }
            assertTrue(g.facade.snapshotDetection.enabled)
            assertTrue(users.isLoggedIn.value)
            val moved = "https://moved.example.com/s"
            // Even after the active site moves, a second start from version 1 keeps the user
            // signed in and logs a second PushRegisteredOnUpgrade marker.
            AppServices.activateSite(moved, com.obnerex.community.sites.CommunityType.Aura)
            start(1)
            waitUntil { markers("PushRegisteredOnUpgrade").size == 2 }
            assertEquals(moved to true, AppServices.sites.active.value?.url to users.isLoggedIn.value)
        } finally { clean() }
    }

    @Test
    @Config(application = Application::class)
    fun upgradeFromNone() {
        signedIn()
        // Starting from version 0 signs the user out.
        start(0)
        waitUntil { !users.isLoggedIn.value }
    }

    @Test
    fun upgradeRules() {
        val p = CommunitiesAppPresenter(app)
        val um = CommunityUserManager(app)
        // Sets the previous community URL, runs the upgrade handling on the global scope, waits
        // for the job, and returns whether the user is still signed in.
        fun run(previous: String?): Boolean {
            p.previousCommunityUrl = previous?.let(::URI)
            val job = g.globalLaunch { p.handleUserAccountAtAppUpgrade(um) }
            waitUntil { job.isCompleted }
            return um.isLoggedIn.value
        }
        // With no previous URL and nobody signed in, nothing is registered.
        run(null)
        assertTrue(push.all.isEmpty())
        // A different host or a different path from the current site signs the user out.
        for (moved in listOf("https://other.example.com/s", "https://community.example.com/t")) {
            um.login(testAccount())
            assertFalse(moved, run(moved))
        }
        um.login(testAccount())
        // The host is compared without case, so this URL counts as the same site; the user stays
        // signed in and push is registered.
        assertTrue(run("https://COMMUNITY.example.com/s"))
        assertTrue(push.getBoolean("005user", false))
        assertEquals(1, markers("PushRegisteredOnUpgrade").size)
        push.edit().clear().commit()
        // With this flag on, a null previous URL keeps the user signed in but skips push
        // registration.
        flags("pushMessagingRegistrationUpgrade" to true)
        assertTrue(run(null))
        assertTrue(push.all.isEmpty())
        assertEquals(1, markers("PushNotRegisteredOnUpgrade").size)
    }

    @Test
    fun lifecycle() {
        // Sends the activity to the background and back, then returns its FLAG_SECURE bit and the
        // class of any activity started meanwhile.
        fun back(c: Class<out Activity>) = buildActivity(c).setup().use {
            shadowOf(app).clearNextStartedActivities()
            it.pause().stop().restart()
            (it.get().window.attributes.flags and FLAG_SECURE) to shadowOf(app).nextStartedActivity?.component?.className
        }
        signIn()
        runBlocking { BiometricsV2Repository(getGlobalData(app)).persistBiometricsV2Enrollment(ENROLLED) }
        flags("snapshotDetection" to true, "BiometricsV2" to true)
        // The login screen is kept secure but does not start another login.
        assertEquals(FLAG_SECURE to null, back(CommunitiesLoginActivity::class.java))
        // Any other activity is kept secure and sends the user back to login, since BiometricsV2
        // is on and enrollment is stored.
        assertEquals(FLAG_SECURE to CommunitiesLoginActivity::class.java.name, back(Activity::class.java))
        flags("snapshotDetection" to false, "BiometricsV2" to false)
        // With both flags off, the window is not secured and nothing is started.
        assertEquals(0 to null, back(Activity::class.java))
    }

    @Test
    @Config(application = Application::class)
    fun legacyBiometrics() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        signedIn()
        // Started with the highest possible version code.
        start(Int.MAX_VALUE)
        buildActivity(Activity::class.java).setup().use {
            assertNull(shadowOf(app).nextStartedActivity)
            // The device credential prompt appears on the first and third returns but not on the
            // second.
            for (prompt in listOf(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, null, KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL)) {
                it.pause().stop().restart()
                assertEquals(prompt, shadowOf(app).nextStartedActivity?.action)
            }
        }
    }

    @Test
    fun publishAllLogs() {
        val account = testAccount()
        val user = User.LoggedIn(account.toBundle())
        fun published(who: User): Boolean {
            ShadowLog.clear()
            // Stores one analytics event so that publishing has something to send.
            SalesforceAnalyticsManager.getInstance(account).storeEvent(JSONObject())
            return Cb.publishAllLogs(who).also {
                // The return value must match whether the analytics manager logged anything.
                assertEquals(it, ShadowLog.getLogsForTag(SalesforceAnalyticsManager.TAG).isNotEmpty())
            }
        }
        // The field is static (set on null), so it is reset here in case an earlier test resumed
        // an activity.
        Cb::class.java.getDeclaredField("hasActivityBeenResumed").apply { isAccessible = true }.setBoolean(null, false)
        assertFalse(published(User.Guest))
        assertTrue(published(user))
        // With falseLogins on, a signed-in user does not publish until an activity has been set
        // up.
        flags("falseLogins" to true)
        assertFalse(published(user))
        buildActivity(Activity::class.java).setup()
        assertTrue(published(user))
    }

    @Test
    fun attributes() {
        val b = MarkerEventBuilder("e")
        // Joins the named attributes with "/", using "-" for a missing key.
        fun a(vararg keys: String) = keys.joinToString("/") { b.attributes.optString(it, "-") }
        // The query and fragment are dropped from the logged URL and replaced by "(query hidden)".
        b.setAction(ShowLocation(Location2.Managed.External(URI("https://x"))), "https://x/p?sid=1#f")
        assertEquals("ExternalUrl/https://x/p (query hidden)", a("action", "url"))
        b.setAction(ShowErrorToast, "https://x/p")
        assertEquals("ShowErrorToast/https://x/p", a("action", "url"))
        // A FrontDoor location is logged as RefreshSessionOrLogin, and a null URL as "(no url)".
        b.setAction(ShowLocation(Location2.FrontDoor), null)
        assertEquals("RefreshSessionOrLogin/(no url)", a("action", "url"))
        b.setPlaygroundUsageSnapshot(URI("https://c"), URI("https://l"), IsCommunitySelectedUrlSource.DeepLink, null, false)
        assertEquals("orgId:not_logged_in/DeepLink/false", a("OrgID", "UrlSource", "UserLoggedIn"))
        val link = DeepLink(URI("https://c"), DeepLink.Source.Notification)
        b.setDeepLink(link)
        assertEquals("Notification/true", a("source", "isColdStart"))
        // With a marker scope passed in, the link is not treated as a cold start.
        b.setDeepLink(link, MarkerScopeImpl(g.logger))
        assertEquals("false", a("isColdStart"))
        b.setFeatureFlagsSuccessAttrs(true, "f")
        assertEquals("Aura/false/Servlet/f/-/-", a("communityType", "isUserLoggedIn", "source", "flags", "errorReason", "action"))
        // Here source is HAM and no flags are logged, unlike the Servlet source recorded above.
        b.setFeatureFlagsFailureAttrs(false, "boom")
        assertEquals("HAM/-/boom", a("source", "flags", "errorReason"))
        // The snapshot detection attributes spell the community type in upper case.
        assertEquals("AURA", b.setSnapshotDetection(true).getString("communityType"))
        b.setPushNotificationType(NotificationType.MarketingCloud)
        assertEquals("MarketingCloud/AURA/-", a("type", "communityType", "source"))
    }
}
