package com.obnerex.community.activity

import android.content.Context
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.obnerex.community.*
import com.obnerex.community.activity.model.*
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.LoggerImpl
import com.obnerex.community.datastore.getGlobalData
import com.obnerex.community.featureflags.FeatureFlagName.BIOMETRICS_V2
import com.obnerex.community.flags
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.proto.GlobalData.BiometricsV2EnrollmentStatus.*
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.servlet.PublisherConfigServiceImpl
import com.obnerex.community.signIn
import com.obnerex.community.sites.CommunityType
import com.obnerex.community.update.*
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
  private val app = RuntimeEnvironment.getApplication()
  private val answers = mutableMapOf<String, MockResponse>()
  private val hits = CopyOnWriteArrayList<String>()
  private val server = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) =
        answers[request.requestUrl!!.encodedPath.also { hits += it }] ?: MockResponse().setBody("{}")
    }
  }
  private val site by lazy { server.url("/s").toString() }
  private val pub = "/.well-known/mobile-publisher-configuration"
  private val auth = "/s/.well-known/auth-configuration"

  @After
  fun stop() = server.shutdown()

  private fun vm() = MainViewModel.factory.create(
    MainViewModel::class.java, MutableCreationExtras().apply { this[APPLICATION_KEY] = app })

  private fun activate(url: String) {
    AppServices.activateSite(url, CommunityType.Aura)
    waitUntil { CurrentCommunityUrlManager.getCurrentCommunityUrl().toString() == url }
  }

  private fun <T> LiveData<T>.values() = mutableListOf<T>().also { l -> observeForever { l += it } }

  private fun res(body: String = "{}", code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

  private fun main() = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()

  @Test
  fun mainScreen() {
    main().use {
      assertEquals(CommunitiesLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
    activate(site)
    signIn(testAccount(communityUrl = site))
    main().use {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the cookies' delay
      waitUntil { shadowOf(it.get().navigationPosition.first().engine).lastLoadedUrl == site }
      assertEquals("sid=token", CookieManager.getInstance().getCookie(site))
      waitUntil { pub in hits }
    }
  }

  @Test
  fun preloadChecks() {
    val moved = site.replace("localhost", "127.0.0.1")
    activate(site)
    answers["/s"] = res(code = 301).setHeader("Location", moved)
    answers[auth] = res("""{"a":1}""")
    val vm = vm()
    val ok = vm.isPreloadCheckSuccessful.values()
    waitUntil { ok == listOf(true) }
    assertEquals(true, vm.isEnhancedDomainDetected.value)
    assertEquals(1, vm.authConfig.value!!.authConfig.getInt("a"))
    assertEquals(listOf("/s", auth), hits)
    waitUntil { AppServices.sites.active.value?.url == moved }
    assertEquals(listOf(1, 1), listOf("AuthConfigSuccessful", "PreloadCheckSuccessful").map { markers(it).size })
    vm.updatePreloadCheck()
    waitUntil { ok == listOf(true, true) }
    assertEquals(2, hits.size)

    activate(site)
    answers["/s"] = res()
    answers[auth] = res(code = 500)
    val vm2 = vm()
    val ok2 = vm2.isPreloadCheckSuccessful.values()
    waitUntil { markers("AuthConfigFailed").size == 1 && vm2.isEnhancedDomainDetected.value == false }

    answers["/s"] = res().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
    val ok3 = vm().isPreloadCheckSuccessful.values()
    waitUntil { ok3 == listOf(false) }
    assertFalse(true in ok2)
    assertTrue(markers("PreloadCheckFailed").isNotEmpty())
  }

  @Test
  fun publisherConfig() {
    waitUntil { markers("FeatureFlags").isNotEmpty() } // the start's fetch is done
    activate(site)
    val vm = vm()
    val sdk = GlobalServices.sdkManager()
    val web = sdk.useWebServerAuthentication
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
    fetch(null, "Site is null")

    answers[pub] = res("""{"orgId":"o","url":"u","featureFlags":{"BiometricsV2":true,"webServerFlow":${!web}}}""")
    try {
      runBlocking { vm.fetchPublisherConfig(AppServices.sites.active.value, shouldBlock = true) }
      assertEquals(true to !web, AppServices.featureFlags[BIOMETRICS_V2] to sdk.useWebServerAuthentication)
      assertTrue("\"flags\"" in "${markers("FeatureFlags").last()}")
    } finally {
      sdk.useWebServerAuthentication = web
    }
    listOf("https://a.com/s", "https://a.com/s/", "https://a.com").forEach {
      assertEquals("https://a.com$pub?clientVersion=1&platform=Android", PublisherConfigServiceImpl().getEndpointUrl(it, "1"))
    }
  }

  @Test
  fun appUpdate() {
    val vm = vm()
    val valid = """{"appUpdateConfig":{"enableAppUpdate":true,"gracePeriod":3}}"""
    assertTrue(vm.getAppVersionUpdateManager(valid) is VersionUpdateManagerImpl)
    listOf(null, "{}", valid.replace("3", "-1")).forEach {
      assertSame(it, NoOpVersionUpdateManager, vm.getAppVersionUpdateManager(it))
    }
    vm.checkForAppUpdateResumption(object : VersionUpdateManager { override suspend fun checkIfUpdateHasBeenInitiated() = true })
    waitUntil { vm.needsToResumeOngoingUpdate.value == true }
    vm.checkForAppUpdateResumption(vm.getAppVersionUpdateManager(valid))
    waitUntil { vm.needsToResumeOngoingUpdate.value == false }
  }

  @Test
  fun biometricsV2Enrollment() {
    val store = getGlobalData(app)
    val saved = runBlocking { store.data.first().also { store.updateData { GlobalData.getDefaultInstance() } } }
    try {
      val vm = vm()
      fun due() = runBlocking { vm.shouldShowBiometricsV2EnrollmentDialog() }
      flags("BiometricsV2" to true)
      assertFalse(due()) // signed out
      signIn()
      assertTrue(due())
      flags("BiometricsV2" to false)
      assertFalse(due())
      flags("BiometricsV2" to true)
      vm.persistBiometricsV2Enrollment(ENROLLED)
      waitUntil { !due() }
      vm.persistBiometricsV2Enrollment(NONE)
      waitUntil { due() }
      repeat(2) { vm.incrementBiometricsV2EnrollmentCounter() }
      waitUntil { runBlocking { store.data.first() }.biometricsV2EnrollmentDialogCount == 2 }
      assertTrue(due())
      vm.incrementBiometricsV2EnrollmentCounter()
      waitUntil { !due() }
    } finally {
      runBlocking { store.updateData { saved } }
    }
  }

  @Test
  fun screenState() {
    val vm = vm()
    val actions = vm.postNotificationsUiAction.values()
    listOf(vm::requestPostNotifications, vm::showPostNotificationsGrantedUi, vm::showPostNotificationsDeniedUi,
      vm::showPostNotificationsRationale, vm::alreadyGrantedPostNotifications)
      .forEach { it(); shadowOf(Looper.getMainLooper()).idle() }
    assertEquals(PermissionUiAction.values().toList(), actions)
    assertTrue(vm.isFirstLaunch(app))
    assertFalse(vm.isFirstLaunch(app))
    vm.onFabClicked(true)
    assertEquals(true, vm.fabButtonClick.value!!.getContentIfNotHandled())

    vm.shouldShowContent.values(); vm.shouldShowInvalidWebKit.values()
    val shown = Experience.values().map { vm.experience.value = it; vm.shouldShowContent.value to vm.shouldShowInvalidWebKit.value }
    assertEquals(listOf(false to false, false to true, true to false, true to false), shown)

    val mc = GlobalServices.marketingCloudManager
    vm.enableMarketingCloudPush()
    assertTrue(app.getSharedPreferences("marketing_cloud", Context.MODE_PRIVATE).getBoolean("push", false))
    assertFalse(mc.isMarketingCloudLocationEnabled)
    vm.enableMarketingCloudGeofencing()
    assertTrue(mc.isMarketingCloudLocationEnabled)
    val location = vm.isMarketingCloudLocationEnabled.values()
    waitUntil { location == listOf(true) }
  }
}
