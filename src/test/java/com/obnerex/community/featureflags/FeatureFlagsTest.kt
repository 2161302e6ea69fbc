/*
 * Covers the gater flag fetch that runs JavaScript in the main screen's web view, and
 * publisher-configuration flags fetched from a MockWebServer and cached in preferences. It also
 * covers feature flag name lookup. Gater tests sign in, build the main screen, and clear the flags
 * cache so a fetch is needed. They answer the fetch through the page's JavaScript interface or the
 * handler's success and failure callbacks, and read the outcome from GaterFlagsFetch and
 * FeatureFlags markers.
 */
package com.obnerex.community.featureflags

import android.content.Context
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.feature.EnhancedDownloadsFeature
import com.obnerex.community.feature.ForceAppUpdateFeature
import com.obnerex.community.flags
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.markers
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.FeatureServiceImpl
import com.obnerex.community.sites.CommunityType
import com.obnerex.community.signIn
import com.obnerex.community.waitUntil
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new handler over a weak reference to the activity, so passing null
     * exercises the missing-activity path.
     */
    private fun handler(activity: CommunitiesWebviewActivity?) = GaterFlagsHandlerImpl(
        JavaScriptAPI.GaterFlagsAPI.Params(GaterFlagsHandlerImpl.PLATFORM), GlobalServices.logger,
        WeakReference(activity), GlobalServices.markerScope,
    )

    private fun <T> mainScreen(block: (CommunitiesWebviewActivity) -> T): T {
        signIn()
        return Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().use { block(it.get()) }
    }

    private fun lastFetch() = markers("GaterFlagsFetch").last()

    private fun lastFlagsError() = markers("FeatureFlags").last().getJSONObject("attributes").getString("errorReason")

    /**
     * Clears the cached flags, so the next fetch cannot be skipped.
     */
    private fun clearCache() = app.getSharedPreferences("feature_flags", Context.MODE_PRIVATE).edit().clear().commit()

    @Test
    fun gaterFlagsComeFromThePageOfTheMainScreen() = mainScreen { activity ->
        val engine = activity.navigationPosition.first().engine
        val page = shadowOf(engine)
        clearCache()
        // Finishing a page load starts the fetch, which evaluates the handler's gater flags script
        // in the page.
        page.webViewClient.onPageFinished(engine, "https://x")
        waitUntil { page.lastEvaluatedJavascript != null }
        assertEquals(JavaScriptAPI.gaterFlags(handler(activity).params), page.lastEvaluatedJavascript)
        (page.getJavascriptInterface(JavaScriptAPI.GaterFlagsAPI.INTERFACE_NAME) as JavaScriptAPI.GaterFlagsAPI.Answer)
            .onSuccess("""{"featureFlags":{"BiometricsV2":true,"Unknown":true}}""")
        assertTrue(AppServices.featureFlags.getValue(FeatureFlagName.BIOMETRICS_V2))
        assertTrue(lastFetch().getJSONObject("attributes").getBoolean("isSuccess"))
        assertEquals(1, markers("NativeLoad").size)
        assertTrue(markers("AppColdStart").single().getJSONObject("attributes").getBoolean("wasAppCreated"))
        assertFalse(GlobalServices.markerScope.isStarted(GlobalMarker.AppColdStart))
        // The HostedLogin experience is checked here, after the gater flags answer has been
        // applied.
        assertEquals(Experience.HostedLogin, activity.viewModel.experience.value)
    }

    @Test
    fun theCompletionRunsOnceAndTheFetchOncePerHandler() = mainScreen { activity ->
        clearCache()
        val page = shadowOf(activity.navigationPosition.first().engine)
        var completions = 0
        fun fetch(handler: GaterFlagsHandlerImpl) {
            // Launched on the main scope, then the main looper is drained so the fetch runs before
            // the caller checks.
            MainScope().launch { handler.fetchGaterFlagsIfNeeded { completions++ } }
            shadowOf(Looper.getMainLooper()).idle()
        }
        val handler = handler(activity)
        fetch(handler)
        // Saved so later calls can show whether a new evaluation was started.
        val evaluation = page.lastEvaluatedJavascriptCallback
        handler.onGateFlagsFetchSuccess("""{"featureFlags":{"BiometricsV2":true}}""")
        waitUntil { completions == 1 }
        // The same handler completes a second time without evaluating again.
        fetch(handler)
        assertEquals(2, completions)
        assertTrue(evaluation === page.lastEvaluatedJavascriptCallback)
        // A new handler evaluates again.
        val next = handler(activity)
        fetch(next)
        assertEquals(3, completions)
        assertFalse(evaluation === page.lastEvaluatedJavascriptCallback)
        // A late answer to the new handler, after it has completed, does not complete it again;
        // the sleep gives it time to try.
        next.onGateFlagsFetchSuccess("{}")
        Thread.sleep(100)
        assertEquals(3, completions)
    }

    @Test
    fun gaterFlagErrorsEndTheFetchAsAnError() = mainScreen { activity ->
        val handler = handler(activity)
        // A null answer, text that is not JSON, and a JSON array each end the fetch as an error.
        listOf(null, "not json", "[1]").forEach { json ->
            handler.onGateFlagsFetchSuccess(json)
            assertTrue(lastFetch().getBoolean("error"))
        }
        // The third FeatureFlags marker from the end comes from the null answer.
        assertEquals("Gate flags response is null", markers("FeatureFlags")[markers("FeatureFlags").size - 3]
            .getJSONObject("attributes").getString("errorReason"))
        handler.onGateFlagsFetchFailed("page error")
        assertEquals("page error", lastFetch().getJSONObject("attributes").getString("errorReason"))
        clearCache()
        var done = false
        // Without an activity both fetches fail, and a null completion is accepted.
        handler(null).run { runBlocking { fetchGaterFlagsIfNeeded(null); fetchGaterFlagsIfNeeded { done = true } } }
        waitUntil { done }
        assertEquals(2, markers("GaterFlagsFetch").count { "Activity is null" in "$it" })
    }

    /**
     * A shadow whose script evaluation always throws, so the fetch takes its failure path.
     */
    @Implements(WebView::class)
    class FailingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>) = throw IllegalStateException("page gone")
    }

    @Test
    @Config(shadows = [FailingWebView::class])
    fun anEvaluationErrorEndsTheFetchAsAnError() = mainScreen { activity ->
        clearCache()
        var done = false
        MainScope().launch { handler(activity).fetchGaterFlags { done = true } }
        waitUntil { done }
        // The failure is recorded with the HAM source.
        assertTrue(lastFlagsError().startsWith("Gater Flags HAM Execution Failed"))
        assertEquals("HAM", markers("FeatureFlags").last().getJSONObject("attributes").getString("source"))
    }

    @Test
    fun flagsAreFetchedOnceThenLoadedFromTheCache() = runBlocking {
        val server = MockWebServer()
        // Only one response is queued, so any second network fetch would find none.
        server.enqueue(MockResponse().setBody("""{"orgId":"00D","url":"u","featureFlags":{"ShowLoginTitleBar":true}}"""))
        AppServices.activateSite(server.url("/s").toString(), CommunityType.Aura)
        clearCache()
        AppServices.bindFeatureFlags(app, FeatureFlagsService.featureFlagScopes)
        // Right after the cache was cleared and flags were bound, no cached flags exist.
        assertFalse(AppServices.isFlagsCacheAvailable())
        AppServices.featureFlagsService.loadOrForceFetch()
        assertEquals("/.well-known/mobile-publisher-configuration", server.takeRequest().requestUrl!!.encodedPath)
        assertTrue(AppServices.isFlagsCacheAvailable())
        flags("BiometricsV2" to true)

        // Rebinding restores default values in memory until loadOrForceFetch reads the cache back.
        AppServices.bindFeatureFlags(app, FeatureFlagsService.featureFlagScopes)
        assertFalse(AppServices.featureFlags.getValue(FeatureFlagName.SHOW_LOGIN_TITLE_BAR))
        AppServices.featureFlagsService.loadOrForceFetch()
        assertTrue(AppServices.featureFlags.getValue(FeatureFlagName.SHOW_LOGIN_TITLE_BAR))
        // The value set through flags survives the reload, and the request count shows the cache
        // was used instead of the network.
        assertTrue(AppServices.featureFlags.getValue(FeatureFlagName.BIOMETRICS_V2))
        assertEquals(1, server.requestCount)
        server.shutdown()
    }

    @Test
    fun keysAndFeatures() {
        // Key lookup is case-sensitive, and an unknown key gives null.
        assertEquals(FeatureFlagName.SNAPSHOT_DETECTION, FeatureFlagName.fromKey("snapshotDetection"))
        assertNull(FeatureFlagName.fromKey("SnapshotDetection"))
        assertNull(FeatureFlagName.fromKey("missing"))
        // The feature service lists exactly these two features, in this order.
        assertEquals(listOf(ForceAppUpdateFeature::class, EnhancedDownloadsFeature::class),
            FeatureServiceImpl().features.map { it::class })
    }
}
