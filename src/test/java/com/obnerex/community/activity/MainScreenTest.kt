/*
 * Drives the main web view screen and its view model under Robolectric against a local
 * MockWebServer. The server's dispatcher answers each request from the answers map by encoded path
 * and records every path in hits. Tests seed answers, activate the server's /s site, then build
 * the activity or a fresh view model and wait until LiveData, markers or web view state reach the
 * expected values. Paths with no seeded answer get a 200 response with an empty JSON object. The
 * server is shut down after each test.
 */
package com.obnerex.community.activity

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.*
import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.content.pm.PackageInfo
import android.os.Looper
import android.util.Log
import android.view.*
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.obnerex.community.*
import com.obnerex.community.activity.model.*
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuFragment
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.LoggerImpl
import com.obnerex.community.datastore.getGlobalData
import com.obnerex.community.featureflags.FeatureFlagName.BIOMETRICS_V2
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.proto.GlobalData.BiometricsV2EnrollmentStatus.*
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.servlet.PublisherConfigServiceImpl
import com.obnerex.community.sites.CommunityType
import com.obnerex.community.update.*
import com.obnerex.community.webview.WebkitManager
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
  private val app = RuntimeEnvironment.getApplication()
  // Keyed by encoded path, which excludes the query string, so one answer serves a path whatever
  // its query; a later put for the same path replaces the earlier answer.
  private val answers = mutableMapOf<String, MockResponse>()
  // Copy-on-write because MockWebServer calls the dispatcher on its own threads while assertions
  // read the list on the test thread.
  private val hits = CopyOnWriteArrayList<String>()
  private val server = MockWebServer().apply {
    // The path is appended to hits before the lookup, so requests without a seeded answer are
    // counted too, in arrival order.
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) =
        answers[request.requestUrl!!.encodedPath.also { hits += it }] ?: MockResponse().setBody("{}")
    }
  }
  // Lazy, so only tests that use site read a URL from the server; the value ends in /s.
  private val site by lazy { server.url("/s").toString() }
  // Served from the server root, while auth sits under the /s site path.
  private val pub = "/.well-known/mobile-publisher-configuration"
  private val auth = "/s/.well-known/auth-configuration"

  @After
  fun stop() = server.shutdown()

  // Builds MainViewModel through its factory, outside any activity, with only the application key
  // in the creation extras.
  private fun vm() = MainViewModel.factory.create(
    MainViewModel::class.java, MutableCreationExtras().apply { this[APPLICATION_KEY] = app })

  // Site activation finishes asynchronously, so this polls until the current community URL matches
  // before the caller continues.
  private fun activate(url: String) {
    AppServices.activateSite(url, CommunityType.Aura)
    waitUntil { CurrentCommunityUrlManager.getCurrentCommunityUrl().toString() == url }
  }

  // Collects every value emitted to an observer that is never removed, so the list keeps growing
  // for the rest of the test; observeForever also delivers an already set value at once.
  private fun <T> LiveData<T>.values() = mutableListOf<T>().also { l -> observeForever { l += it } }

  private fun res(body: String = "{}", code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

  // setup() moves the activity through create, start and resume, so the screen is fully shown when
  // the caller gets it.
  private fun main() = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()

  @Test
  fun mainScreen() {
    // With no signed-in user, opening the main screen starts the login activity instead.
    main().use {
      assertEquals(CommunitiesLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
    activate(site)
    signIn(testAccount(communityUrl = site))
    // The same mock server under another host name, so the redirect target differs from site as a
    // string but still reaches this server.
    val moved = site.replace("localhost", "127.0.0.1")
    // The header delay holds back the redirect, so the first loaded URL can still be checked as
    // site before the page follows it.
    answers["/s"] = res(code = 301).setHeader("Location", moved).setHeadersDelay(300, MILLISECONDS)
    main().use {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the cookies' delay
      val page = shadowOf(it.get().navigationPosition.first().engine)
      assertEquals(site, page.lastLoadedUrl)
      assertEquals("sid=token", CookieManager.getInstance().getCookie(site))
      // After the delayed 301 the page loads moved, and the publisher configuration path is then
      // requested.
      waitUntil { page.lastLoadedUrl == moved }
      waitUntil { pub in hits }
    }
  }

  // Presses a button of the latest AlertDialog, then drains the main looper so the click's posted
  // work runs before the caller asserts; callers pass the DialogInterface constants -1 (positive)
  // and -2 (negative).
  private fun click(button: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  // Returns the visibility of the web view and of the second child of its parent, e.g. [false,
  // true] while the engine is hidden and that sibling is shown.
  private fun shown(c: ActivityController<CommunitiesWebviewActivity>) =
    c.get().navigationPosition[0].engine.let { listOf(it.isVisible, (it.parent as ViewGroup).getChildAt(1).isVisible) }

  @Test
  fun whatShows() {
    signIn()
    main().use {
      // With no WebView package set, the view model reports an Invalid version and only the
      // sibling view shows.
      assertEquals(listOf(false, true), shown(it))
      assertSame(WebkitManager.Version.Invalid, it.get().viewModel.invalidWebkitVersion.value)
    }
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "1" })
    main().use {
      // With a WebView package present, both stay hidden until the page reports it has finished
      // loading.
      assertEquals(listOf(false, false), shown(it))
      val web = it.get().navigationPosition[0].engine
      shadowOf(web).webViewClient.onPageFinished(web, site)
      assertEquals(listOf(true, false), shown(it))
    }
  }

  @Test
  fun postNotifications() {
    signIn()
    val perm = arrayOf(POST_NOTIFICATIONS)
    // Checks that the latest permission request was for POST_NOTIFICATIONS, delivers the given
    // result for it, and waits for the matching toast.
    fun answer(a: Activity, result: Int, text: Int) = shadowOf(a).lastRequestedPermission.let {
      assertArrayEquals(perm, it.requestedPermissions)
      a.onRequestPermissionsResult(it.requestCode, perm, intArrayOf(result))
      waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(text) }
    }
    // Result 0 is PackageManager.PERMISSION_GRANTED.
    main().use { answer(it.get(), 0, R.string.post_notifications_granted) }
    // A second launch does not request the permission again.
    main().use { assertNull(shadowOf(it.get()).lastRequestedPermission) }
    // Clearing these preferences makes the next launch ask again; with the rationale flag set, a
    // dialog is shown first, and its positive button leads to the request that is then denied with
    // -1.
    app.getSharedPreferences("first_launch_prefs", 0).edit().clear().commit()
    shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
    main().use {
      click(-1)
      answer(it.get(), -1, R.string.post_notifications_denied)
    }
  }

  @Test
  fun devButton() {
    signIn()
    // Marking the app debuggable is what makes the floating button open the bottom drawer menu.
    app.applicationInfo.flags = app.applicationInfo.flags or FLAG_DEBUGGABLE
    main().use {
      it.get().findViewById<View>(R.id.community_fab).performClick()
      shadowOf(Looper.getMainLooper()).idle()
      assertTrue(it.get().supportFragmentManager.fragments.single() is BottomDrawerMenuFragment)
    }
  }

  @Test
  fun preloadChecks() {
    val moved = site.replace("localhost", "127.0.0.1")
    activate(site)
    // The redirect is not followed: hits later holds exactly /s and auth, and moved also ends in
    // /s.
    answers["/s"] = res(code = 301).setHeader("Location", moved)
    answers[auth] = res("""{"a":1}""")
    val vm = vm()
    val ok = vm.isPreloadCheckSuccessful.values()
    waitUntil { ok == listOf(true) }
    assertEquals(1, vm.authConfig.value!!.authConfig.getInt("a"))
    // Exact order: the site page is checked before the auth configuration is fetched.
    assertEquals(listOf("/s", auth), hits)
    assertEquals(listOf(1, 1), listOf("AuthConfigSuccessful", "PreloadCheckSuccessful").map { markers(it).size })
    // A second update emits true again without new requests, since hits stays at two paths.
    vm.updatePreloadCheck()
    waitUntil { ok == listOf(true, true) }
    assertEquals(2, hits.size)

    // Second round: the site answers 200 but the auth configuration fails with 500, so the check
    // fails and no enhanced domain is detected.
    activate(site)
    answers["/s"] = res()
    answers[auth] = res(code = 500)
    val vm2 = vm()
    val ok2 = vm2.isPreloadCheckSuccessful.values()
    waitUntil { ok2 == listOf(false) && vm2.isEnhancedDomainDetected.value == false }

    // Third round: the connection drops after the /s request, which also ends the check as false.
    answers["/s"] = res().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
    val ok3 = vm().isPreloadCheckSuccessful.values()
    waitUntil { ok3 == listOf(false) }
    assertEquals(1, markers("AuthConfigFailed").size)
    assertTrue(markers("PreloadCheckFailed").isNotEmpty())
  }

  @Test
  fun publisherConfig() {
    waitUntil { markers("FeatureFlags").isNotEmpty() } // the start's fetch is done
    activate(site)
    val vm = vm()
    val sdk = GlobalServices.sdkManager()
    val web = sdk.useWebServerAuthentication
    // Clears the log, optionally replaces the publisher answer, and fetches with the active site,
    // or with null when no answer is given. It then asserts that a FeatureFlags marker carries the
    // reason, that an error was logged, and that both flags kept their earlier values.
    fun fetch(answer: MockResponse?, reason: String) {
      ShadowLog.clear()
      answer?.let { answers[pub] = it }
      runBlocking { vm.fetchPublisherConfig(answer?.let { AppServices.sites.active.value }, shouldBlock = true) }
      assertTrue(reason, markers("FeatureFlags").any { reason in "$it" })
      assertTrue(ShadowLog.getLogsForTag(LoggerImpl.TAG).any { it.type == Log.ERROR })
      assertEquals(false to web, AppServices.featureFlags[BIOMETRICS_V2] to sdk.useWebServerAuthentication)
    }
    fetch(res("null"), "Publisher Configuration is null")
    fetch(res("""{"orgId":"o","url":"u","featureFlags":null}"""), "FeatureFlags in Publisher")
    fetch(res(code = 500), "Status Code: 500")
    // No new answer is set here, and the null site is the failure being checked.
    fetch(null, "Site is null")

    // webServerFlow is the opposite of the current value, so the change it causes can be seen.
    answers[pub] = res("""{"orgId":"o","url":"u","featureFlags":{"BiometricsV2":true,"webServerFlow":${!web}}}""")
    try {
      runBlocking { vm.fetchPublisherConfig(AppServices.sites.active.value, shouldBlock = true) }
      assertEquals(true to !web, AppServices.featureFlags[BIOMETRICS_V2] to sdk.useWebServerAuthentication)
      assertTrue("\"flags\"" in "${markers("FeatureFlags").last()}")
    } finally {
      // Restored in finally because the SDK manager comes from GlobalServices and outlives this
      // test.
      sdk.useWebServerAuthentication = web
    }
    // The endpoint is built from the origin only: a path, a trailing slash and a bare host all
    // give the same URL.
    listOf("https://a.com/s", "https://a.com/s/", "https://a.com").forEach {
      assertEquals("https://a.com$pub?clientVersion=1&platform=Android", PublisherConfigServiceImpl().getEndpointUrl(it, "1"))
    }
  }

  @Test
  fun appUpdate() {
    val vm = vm()
    val valid = """{"appUpdateConfig":{"enableAppUpdate":true,"gracePeriod":3}}"""
    assertTrue(vm.getAppVersionUpdateManager(valid) is VersionUpdateManagerImpl)
    // A null config, one without appUpdateConfig, and a negative grace period each give the no-op
    // manager.
    listOf(null, "{}", valid.replace("3", "-1")).forEach {
      assertSame(it, NoOpVersionUpdateManager, vm.getAppVersionUpdateManager(it))
    }
    // A stub that reports an initiated update makes the view model ask to resume it.
    vm.checkForAppUpdateResumption(object : VersionUpdateManager { override suspend fun checkIfUpdateHasBeenInitiated() = true })
    waitUntil { vm.needsToResumeOngoingUpdate.value == true }
    vm.checkForAppUpdateResumption(vm.getAppVersionUpdateManager(valid))
    waitUntil { vm.needsToResumeOngoingUpdate.value == false }
  }

  @Test
  fun biometricsV2Enrollment() {
    val store = getGlobalData(app)
    // Saves the stored global data and resets it to defaults; the saved data is written back in
    // finally.
    val saved = runBlocking { store.data.first().also { store.updateData { GlobalData.getDefaultInstance() } } }
    fun data() = runBlocking { store.data.first() }
    // Opens the main screen, waits for the enrollment dialog, and presses the given button. It
    // then returns RESULT_OK for any activity started for a result and waits for the stored
    // status. Finally it resets the status to NONE so the next call shows the dialog again.
    fun enroll(button: Int, then: GlobalData.BiometricsV2EnrollmentStatus) = main().use {
      waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
      click(button)
      shadowOf(it.get()).nextStartedActivityForResult?.let { r -> shadowOf(it.get()).receiveResult(r.intent, Activity.RESULT_OK, null) }
      waitUntil { data().biometricsV2EnrollmentStatus == then }
      runBlocking { store.updateData { d -> d.toBuilder().setBiometricsV2EnrollmentStatus(NONE).build() } }
    }
    try {
      val vm = vm()
      fun due() = runBlocking { vm.shouldShowBiometricsV2EnrollmentDialog() }
      flags("BiometricsV2" to true)
      assertFalse(due()) // signed out
      signIn()
      flags("BiometricsV2" to false)
      assertFalse(due())
      flags("BiometricsV2" to true)
      // The negative button declines enrollment.
      enroll(-2, DECLINED)
      // Once the device is secure, the positive button ends in ENROLLED.
      shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
      enroll(-1, ENROLLED)
      // The status was reset to NONE, so the dialog is due again.
      assertTrue(due())
      vm.incrementBiometricsV2EnrollmentCounter()
      // After one increment the counter reads 3 and the dialog is no longer due.
      waitUntil { !due() && data().biometricsV2EnrollmentDialogCount == 3 }
    } finally {
      runBlocking { store.updateData { saved } }
    }
  }

  @Test
  fun marketingCloud() {
    val vm = vm()
    val mc = GlobalServices.marketingCloudManager
    // Enabling push stores the flag in the marketing_cloud preferences; location stays off until
    // geofencing is enabled separately.
    vm.enableMarketingCloudPush()
    assertTrue(app.getSharedPreferences("marketing_cloud", Context.MODE_PRIVATE).getBoolean("push", false))
    assertFalse(mc.isMarketingCloudLocationEnabled)
    vm.enableMarketingCloudGeofencing()
    assertTrue(mc.isMarketingCloudLocationEnabled)
    val location = vm.isMarketingCloudLocationEnabled.values()
    waitUntil { location == listOf(true) }
  }
}
