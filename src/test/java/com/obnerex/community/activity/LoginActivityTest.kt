/*
 * Robolectric tests of the login activity. They cover the OAuth page it loads, signing in and
 * cancelling through the callback URL, links that leave the app, the back key, the debug menu,
 * biometric checks and the file chooser. Each screen is opened only after start-up has logged out.
 * URLs are fed straight to the web view client's shouldOverrideUrlLoading, as if the page had
 * navigated. Started activities are popped from the application shadow's queue, so each read
 * consumes one entry and an empty queue gives null.
 */
package com.obnerex.community.activity

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesLoginActivity.Companion.RESTART_REQUIRED_IF_CANCELED
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuFragment
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.datastore.getGlobalData
import com.obnerex.community.awaitStartUp
import com.obnerex.community.flags
import com.obnerex.community.markers
import com.obnerex.community.proto.GlobalData.BiometricsV2EnrollmentStatus
import com.obnerex.community.sdk.CommunityDevInfoActivity
import com.obnerex.community.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.obnerex.community.l10n.R as L10nR
import com.salesforce.androidsdk.R as SdkR

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each read pops the next started intent, so a second read in a row gives the following one or
     * null.
     */
    private val started get() = shadowOf(app).nextStartedActivity

    private fun enroll(s: BiometricsV2EnrollmentStatus) = runBlocking { BiometricsV2Repository(getGlobalData(app)).persistBiometricsV2Enrollment(s) }

    /**
     * restart sets RESTART_REQUIRED_IF_CANCELED. In cancels, this makes the main activity start
     * once the screen is destroyed without a sign-in.
     */
    private fun ctl(restart: Boolean = false): ActivityController<CommunitiesLoginActivity> {
        awaitStartUp()
        val i = Intent(app, CommunitiesLoginActivity::class.java).putExtra(RESTART_REQUIRED_IF_CANCELED, restart)
        return Robolectric.buildActivity(CommunitiesLoginActivity::class.java, i).setup()
    }

    /**
     * The callback URL. Loading any URL that starts with it ends the login flow, as signsIn and
     * cancels show.
     */
    private val cb get() = GlobalServices.sdkManager().callbackUrl

    private fun assertMain() = assertEquals(CommunitiesWebviewActivity::class.java.name, started.component!!.className)

    private fun open() = ctl().get()

    private val CommunitiesLoginActivity.wv get() = findViewById<WebView>(SdkR.id.sf__oauth_webview)

    /**
     * Calls the web view client directly with a main-frame GET request and returns whether the app
     * took the URL over.
     */
    private fun CommunitiesLoginActivity.load(u: String) = shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /**
     * Attributes of the latest marker with that name. last() throws when no such marker was
     * logged.
     */
    private fun attrs(name: String) = markers(name).last().getJSONObject("attributes")

    /**
     * Sends a key-down, back by default, and returns whether the activity consumed it.
     */
    private fun Activity.key(code: Int = KeyEvent.KEYCODE_BACK) = onKeyDown(code, KeyEvent(0, code))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Clears the enrollment that biometricsV2 sets, so later tests start unenrolled.
     */
    @After
    fun reset() = enroll(BiometricsV2EnrollmentStatus.NONE)

    @Test
    fun opensLoginPage() {
        val a = open()
        val url = shadowOf(a.wv).lastLoadedUrl
        // Passing the URL as the message shows the actual value when the prefix check fails.
        assertTrue(url, url.startsWith("https://community.example.com/s/services/oauth2/authorize?"))
        waitUntil { markers("NativeLoginLoadingUrl").isNotEmpty() }
        assertEquals(url, attrs("NativeLoginLoadingUrl").getString("loginUrl"))
        // The title bar is hidden by default. Only a screen opened after ShowLoginTitleBar is
        // turned on shows it.
        assertFalse(a.supportActionBar!!.isShowing)
        flags("ShowLoginTitleBar" to true)
        assertTrue(open().supportActionBar!!.isShowing)
    }

    @Test
    fun signsIn() {
        val c = ctl(true)
        val a = c.get()
        // Returns true and finishes the screen. The marker's userId, 005user, matches the last
        // segment of the id URL in the fragment.
        assertTrue(a.load("$cb#access_token=tok&instance_url=https%3A%2F%2Fx&id=https://x/id/00Dorg/005user") && a.isFinishing)
        assertTrue(GlobalServices.userManager.isLoggedIn.value)
        assertEquals("005user", attrs("NativeLoginAuthenticated").getString("userId"))
        val o = attrs("LoginOAuth")
        // Checks four things at once: the community type, the OAuth flow, the login state as a
        // string, and that no errorReason attribute was logged.
        assertEquals(listOf("AURA", "UserAgentFlow", "true", false), listOf(o["communityType"], o["oauthType"], o["isUserLoggedIn"], o.has("errorReason")))
        assertMain()
        // Destroying the screen after a successful sign-in starts nothing more, because the main
        // activity was already started once.
        c.pause().stop().destroy()
        assertNull(started)
    }

    @Test
    fun cancels() {
        val c = ctl(true)
        // Back finishes a restart-required screen, but the main activity starts only when that
        // screen is destroyed.
        assertTrue(c.get().key() && c.get().isFinishing)
        assertNull(started)
        c.pause().stop().destroy()
        assertMain()
        val b = open()
        // An error fragment on the callback URL also finishes the screen, logs an error marker and
        // stays signed out. This screen was opened without restart, so nothing is started.
        assertTrue(b.load("$cb#error=denied") && b.isFinishing)
        val m = markers("NativeLoginAuthenticated").last()
        assertEquals(true to "No user account", m["error"] to m["message"])
        assertEquals("NoUserAccount" to "false", attrs("LoginOAuth").let { it["errorReason"] to it["isUserLoggedIn"] })
        assertFalse(GlobalServices.userManager.isLoggedIn.value)
        assertNull(started)
    }

    @Test
    fun links() {
        val a = open()
        // A web link to a host outside the app is handed out as ACTION_VIEW instead of loading in
        // the web view.
        assertTrue(a.load("https://other.example.org/p"))
        assertEquals(Intent.ACTION_VIEW to "https://other.example.org/p", started.let { it.action to it.dataString })
        // This uses the string overload; a mailto link is also handed out.
        assertTrue(shadowOf(a.wv).webViewClient.shouldOverrideUrlLoading(a.wv, "mailto:a@example.org"))
        assertEquals("mailto:a@example.org", started.dataString)
        // A login-page URL with error parameters stays in the web view, and its error_description
        // appears as a toast.
        assertFalse(a.load("https://community.example.com/s/login?error=access_denied&error_description=Denied"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Denied" }
        // An empty URL stays in the web view and starts nothing.
        assertFalse(a.load(""))
        assertNull(started)
    }

    @Test
    fun backKey() {
        val a = open()
        // While there is history, back goes back inside the web view. Once the web view cannot go
        // back any further, the next back finishes the screen.
        shadowOf(a.wv).run { pushEntryToHistory("https://x/1"); pushEntryToHistory("https://x/2") }
        assertTrue(a.key())
        assertEquals(1, shadowOf(a.wv).goBackInvocations)
        assertFalse(a.isFinishing)
        // Keys other than back are not consumed.
        assertFalse(a.key(KeyEvent.KEYCODE_A))
        assertTrue(a.key() && a.isFinishing)
        // With no web view at all, back still finishes the screen.
        val b = open().apply { webView = null }
        assertTrue(b.key() && b.isFinishing)
        // With BiometricsV2 on, both back and other keys are consumed and the screen stays open.
        flags("BiometricsV2" to true)
        val c = open()
        assertTrue(c.key() && c.key(KeyEvent.KEYCODE_A))
        assertFalse(c.isFinishing)
    }

    @Test
    fun devSupport() {
        val root = open().findViewById<ViewGroup>(SdkR.id.sf__auth_container_phone)
        // Without the debuggable flag, the auth container holds just one child and has no dev
        // button.
        assertEquals(1, root.childCount)
        // Marking the app debuggable makes each newly opened screen add a floating button into the
        // auth container.
        app.applicationInfo.flags = app.applicationInfo.flags or FLAG_DEBUGGABLE
        val a = open()
        assertSame(a.findViewById(SdkR.id.sf__auth_container_phone), a.fab.parent)
        a.fab.performClick()
        waitUntil { a.supportFragmentManager.fragments.isNotEmpty() }
        // The button hides while the menu shows and comes back once an item is chosen.
        assertTrue(a.fab.isOrWillBeHidden)
        val menu = a.supportFragmentManager.fragments[0] as BottomDrawerMenuFragment
        val item = (menu.requireView() as ViewGroup).getChildAt(0) as TextView
        assertEquals("Show dev info", item.text)
        item.performClick()
        idle()
        assertEquals(CommunityDevInfoActivity::class.java.name, started.component!!.className)
        assertTrue(a.fab.isOrWillBeShown)
    }

    @Test
    fun biometricsV2() {
        // While enrolled, opening the screen counts one failed attempt, and one failure alone
        // shows no dialog.
        enroll(BiometricsV2EnrollmentStatus.ENROLLED)
        val prefs = app.getSharedPreferences("biometrics_v2", 0)
        val a = open()
        waitUntil { prefs.getInt("failed_attempts", 0) == 1 }
        assertNull(ShadowDialog.getLatestDialog())
        // Simulates a page start and returns the last script the web view evaluated.
        val js = { shadowOf(a.wv).run { webViewClient.onPageStarted(a.wv, "https://x", null); lastEvaluatedJavascript } }
        assertNull(js())
        flags("BiometricsV2" to true)
        // The nimbus.js asset is injected on page start only while BiometricsV2 is on.
        assertEquals(app.assets.open("nimbus.js").reader().readText(), js())
        val texts = listOf(L10nR.string.biometrics_v2_failed_auth_title, L10nR.string.biometrics_v2_failed_auth_description,
            L10nR.string.biometrics_v2_failed_auth_try_again, L10nR.string.biometrics_v2_cancel).map(app::getString)
        // Runs once with an insecure device and once with a secure one.
        for (secure in listOf(false, true)) {
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)
            // Starting from two failed attempts, opening the screen ends in the failure dialog and
            // the count is reset to 0.
            prefs.edit().putInt("failed_attempts", 2).commit()
            val before = ShadowDialog.getLatestDialog()
            val b = open()
            if (secure) {
                // On a secure device, an activity is started for a result first, and cancelling it
                // leads on to the dialog.
                waitUntil { shadowOf(b).peekNextStartedActivityForResult() != null }
                shadowOf(b).receiveResult(shadowOf(b).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            }
            // Waits for a showing dialog newer than the one from the previous round.
            waitUntil { ShadowDialog.getLatestDialog().let { it != before && it?.isShowing == true } }
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            // -1, -2 and -3 are AlertDialog's positive, negative and neutral buttons.
            assertEquals(texts, listOf(d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text, d.findViewById<TextView>(android.R.id.message)!!.text,
                d.getButton(-1).text, d.getButton(-2).text).map { it.toString() })
            // The neutral passcode button is visible only when the device is secure.
            assertEquals(if (secure) app.getString(L10nR.string.biometrics_v2_failed_auth_use_passcode) else null,
                d.getButton(-3).takeIf { it.isVisible }?.text?.toString())
            assertEquals(0, prefs.getInt("failed_attempts", -1))
        }
    }

    @Test
    fun fileChooser() {
        val a = open()
        var got: Array<Uri>? = null
        // Calls the web chrome client as a page would, with no params, and answers the disclosure
        // dialog with the given button. The camera is not granted yet, so the disclosure is shown.
        fun show(button: Int) {
            assertTrue(shadowOf(a.wv).webChromeClient.onShowFileChooser(a.wv, ValueCallback { got = it }, null))
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(app.getString(R.string.prominent_disclosure_decline), d.getButton(-2).text.toString())
            d.getButton(button).performClick()
            idle()
        }
        // Checks that the chooser was started with request code 1523,
        // FileChooserManager.REQUEST_CODE. It then answers with RESULT_OK and the given data and
        // returns the chooser's initial intents.
        fun chosen(data: Intent?) = shadowOf(a).nextStartedActivityForResult.also {
            assertEquals(1523, it.requestCode)
            shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, data)
        }.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)
        val uri = Uri.parse("content://media/1")
        show(-2)
        // After declining, the chooser has no camera intent, and the picked URI reaches the page's
        // callback.
        assertNull(chosen(Intent().setData(uri)))
        assertArrayEquals(arrayOf(uri), got)
        show(-1)
        // Accepting the disclosure requests the camera permission with this request code.
        assertEquals(615432, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(CAMERA)
        a.onRequestPermissionsResult(615432, arrayOf(CAMERA), intArrayOf(0))
        // With the permission granted, the chooser holds one capture intent. Because no data comes
        // back, the callback receives that intent's output URI.
        val capture = chosen(null)!![0] as Intent
        assertArrayEquals(arrayOf(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), got)
    }
}
