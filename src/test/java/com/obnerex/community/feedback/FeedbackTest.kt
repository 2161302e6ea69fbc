/*
 * Robolectric tests for the feedback features. They cover how the local log consumer builds its
 * unified text, how logs are truncated in proportion to their size, and the prefilled feedback
 * message body. They also check how the network connectivity service classifies transports and
 * tracks loss, and the security SDK's look customization. The tests share singletons from
 * GlobalServices and AppServices, flags and markers. For that reason, networkConnectivity resets
 * its singleton first, and securityLook checks the no-flag case before setting the flag.
 */
package com.obnerex.community.feedback

import android.app.ActivityManager
import android.app.Application
import android.content.res.AssetManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import com.obnerex.community.ailtn.NetworkConnectivity.Connection
import com.obnerex.community.ailtn.NetworkConnectivityImpl
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.LoggerImpl
import com.obnerex.community.extensions.communitySecurityUiCustomization
import com.obnerex.community.feedbackui.model.Issue
import com.obnerex.community.flags
import com.obnerex.community.markers
import com.obnerex.community.model.User
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.NetworkConnectivityServiceImpl
import com.obnerex.community.testAccount
import com.obnerex.community.waitUntil
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger
import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mysalesforce.facade.api.protobuf.compat.asCompat
import com.salesforce.mysalesforce.facade.api.protobuf.data.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun logsStartWithTheMetadataAndAreReadOnce() = runBlocking {
        GlobalServices.logger.i("first line")
        // This line goes to the SmartStore component's file logger, not the community logger. The
        // assertion below requires it to be missing from the unified text.
        SalesforceLogger.getLogger("SmartStore", app)!!.fileLogger.addLogLine("store line")
        val consumer = CommunityLocalLogConsumer(app, GlobalServices.facade, GlobalServices.userManager)
        // Null means no byte limit, unlike the 300 passed at the end.
        val logs = consumer.consumeUnified(null)
        assertTrue(logs.startsWith("--- START LOG: Metadata\n"))
        assertTrue("Is playground: false\nCommunity URL: https://community.example.com/s\n" in logs)
        assertTrue("User state: IsGuest" in logs)
        assertTrue("--- START LOG: community\n" in logs && "first line" in logs)
        assertFalse("store line" in logs)
        // A second read must not repeat lines that were already consumed, so each logged line is
        // expected in exactly one read.
        assertFalse("first line" in consumer.consumeUnified(null))

        // The default publisher metadata is expected to be reported as a playground. The community
        // URL line stays the same.
        val playground = FacadeV3.MobilePublisherAppMetadata.getDefaultInstance().asCompat()
        val metadata = CommunityLocalLogConsumer(app, playground, GlobalServices.userManager).consumeUnified(null)
        assertTrue("Is playground: true\nCommunity URL: https://community.example.com/s\n" in metadata)
        assertTrue("Community id: ${AppServices.sites.active.value!!.id}\n" in metadata)

        repeat(50) { GlobalServices.logger.i("line $it") }
        val cut = consumer.consumeUnified(300)
        // toByteArray counts UTF-8 bytes, so the cap is checked in bytes, not characters.
        assertTrue(cut.toByteArray().size <= 300)
        assertTrue("line 49" in cut && "line 30" !in cut && "START LOG: Metadata" !in cut)
    }

    @Test
    fun truncationKeepsTheEndOfEachLogInProportion() {
        val logs = listOf(LocalLog("a", "x".repeat(100)), LocalLog("b", "0123456789".repeat(30)))
        // The sizes are 100 and 300, so the total is 400. A limit of 200 keeps half of each: 100
        // becomes 50 and 300 becomes 150, as the next line expects.
        val cut = logs.proportionalTruncateFromEnd(200)
        assertEquals(listOf(50, 150), cut.map { it.data.length })
        // The part kept is the tail of each log, so the last 150 characters remain.
        assertEquals(logs[1].data.takeLast(150), cut[1].data)
        // With no limit, or a limit equal to the total of 400, the very same list instance must
        // come back rather than a new list.
        assertSame(logs, logs.proportionalTruncateFromEnd(null))
        assertSame(logs, logs.proportionalTruncateFromEnd(400))
    }

    @Test
    fun feedbackMessage() {
        val user = User.LoggedIn(testAccount().toBundle())
        // linkedSetOf keeps insertion order, which is why the body must read [Login,Crash] and not
        // another order.
        val feedback = PrePopulatedFeedback(app, "to", user, linkedSetOf(Issue.Login, Issue.Crash), "It broke", true, null)
        // The subject must be the fixed text followed by exactly 14 digits.
        assertTrue(feedback.subject, Regex("Community Log Report \\d{14}").matches(feedback.subject))
        val body = feedback.body()
        listOf(
            "CommentText: It broke", "RelatedOptions: [Login,Crash]", "ContactForResearch: true", "App_Name: Community",
            "Email: user@example.com\nUserID: 005user\nOrgID: 00Dorg", "Crash: No", "MemoryWarning: No",
            "Network: ${GlobalServices.networkConnectivity.getConnection().name}\n",
        ).forEach { assertTrue(it, it in body) }
        // No line may be a lone closing brace, so the body must be flat key: value lines.
        assertFalse(body.lines().any { it.trim() == "}" })

        // This is set only after the first body is built, so that body reported MemoryWarning: No
        // and the guest body below must report Yes.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { lowMemory = true })
        // A guest has no account, so Email, UserID and OrgID must all read Guest. The empty issue
        // set must print as [].
        val guest = PrePopulatedFeedback(app, "to", User.Guest, emptySet(), "", false, null).body()
        listOf("Email: Guest\nUserID: Guest\nOrgID: Guest", "RelatedOptions: []", "ContactForResearch: false", "MemoryWarning: Yes")
            .forEach { assertTrue(it, it in guest) }
    }

    @Test
    fun networkConnectivity() {
        // The shared instance is cleared before the lookups, so the assertSame below compares two
        // lookups made in this test.
        NetworkConnectivityImpl.resetInstance()
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(manager)
        val service = NetworkConnectivityServiceImpl()
        val network = service.getNetworkConnectivityService(app)
        assertSame(network, service.getNetworkConnectivityService(app))
        val active = manager.activeNetwork
        // Each capability set gets a fixed downstream of 900 kbps, which is the value the
        // waitUntil loop expects getSpeed to report.
        fun caps(vararg transports: Int): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also { c ->
            transports.forEach { shadowOf(c).addTransportType(it) }
            shadowOf(c).setLinkDownstreamBandwidthKbps(900)
        }
        // Sets the active network's capabilities first and then classifies, so each call reads the
        // shadow's current state.
        fun connection(c: NetworkCapabilities) = shadow.setNetworkCapabilities(active, c).let { network.getConnection() }
        // When cellular and Wi-Fi are both present, Wi-Fi must win. Bluetooth, checked below, must
        // map to Unknown.
        assertEquals(Connection.WiFi, connection(caps(TRANSPORT_CELLULAR, TRANSPORT_WIFI)))
        assertEquals(Connection.Cellular, connection(caps(TRANSPORT_CELLULAR)))
        assertEquals(Connection.Ethernet, connection(caps(TRANSPORT_ETHERNET)))
        assertEquals(Connection.Unknown, connection(caps(TRANSPORT_BLUETOOTH)))

        // The callbacks are sent again on each round until the speed shows 900, since the callback
        // list or the update may not be ready on the first pass.
        waitUntil {
            shadow.networkCallbacks.forEach { it.onCapabilitiesChanged(active, caps(TRANSPORT_WIFI)) }
            network.getSpeed() == 900
        }
        assertTrue(network.isOnline().value)
        // Losing the network must turn isOnline false and reset the speed to -1.
        shadow.networkCallbacks.forEach { it.onLost(active) }
        assertFalse(network.isOnline().value)
        assertEquals(-1, network.getSpeed())
        shadow.setNetworkCapabilities(active, caps(TRANSPORT_WIFI))
        network.writeLog()
        // writeLog must log the current transports and downstream speed under the logger's tag.
        assertTrue(ShadowLog.getLogsForTag(LoggerImpl.TAG).any { it.msg.startsWith("Network transports=[WiFi] down=900kbps") })
        shadow.setDefaultNetworkActive(false)
        shadow.setActiveNetworkInfo(null)
        // With no default network and no active network info, the connection must be NoConnection.
        assertEquals(Connection.NoConnection, network.getConnection())
    }

    @Test
    fun securityLook() {
        val sdk = GlobalServices.facade.securitySDK
        // Without the SecuritySdkCustomization flag, no customization is returned at all.
        assertNull(sdk.communitySecurityUiCustomization(app))
        flags("SecuritySdkCustomization" to true)
        val look = sdk.communitySecurityUiCustomization(app)!!
        assertNotNull(look.boldTypeface)
        assertNotNull(look.regularTypeface)
        assertEquals(Color.WHITE, look.ctaButtonTextColor)
        assertEquals(Color.rgb(0x0B, 0x5C, 0xAB), look.ctaButtonBackgroundColor)

        // Empty font names and unparsable colors still give a customization, with null typeface
        // and null color. The empty names must not add any SsdkUiFontLoadError marker.
        val unnamed = PublisherSecuritySdkCompat(true, PublisherUiCustomizationCompat(PublisherFontsCompat("", ""), PublisherColorsCompat(PublisherCtaButtonCompat("x", ""))))
        assertEquals(null to null, unnamed.communitySecurityUiCustomization(app)!!.let { it.boldTypeface to it.ctaButtonTextColor })
        assertTrue(markers("SsdkUiFontLoadError").isEmpty())
        // An Application whose getAssets throws makes both fonts fail. Each failure must give a
        // null typeface and one marker, Bold first, then Regular.
        val noAssets = object : Application() {
            override fun getAssets(): AssetManager = throw IllegalStateException("no font file")
        }
        assertNull(sdk.communitySecurityUiCustomization(noAssets)!!.boldTypeface)
        assertEquals(listOf("Bold", "Regular"), markers("SsdkUiFontLoadError").map { it.getJSONObject("attributes").getString("fontName") })
        // A disabled configuration gives null even though the look values are set.
        assertNull(unnamed.copy(enabled = false).communitySecurityUiCustomization(app))

        // The value starts as a non-null "none", so assertNull passes only if the callback ran and
        // posted null.
        var posted: String? = "none"
        CommunitySecurity.validateSecurity { posted = it }
        assertNull(posted)
    }
}
