/*
 * Loads gater feature flags by running a script in the activity's first web view engine, and
 * records the outcome as GlobalMarker events. fetchGaterFlagsIfNeeded guards fetchGaterFlags with
 * a flag that all instances share. fetchGaterFlags then opens a GaterFlagsFetch marker and
 * evaluates the script. The outcome comes back as an immediate evaluation error or through
 * onGateFlagsFetchSuccess or onGateFlagsFetchFailed. Each path closes that marker, marks
 * FeatureFlags and calls invokeCompletion. The caller's callback waits in completionBlock between
 * the fetch and those calls, and runs on BackgroundScope.
 */
package com.obnerex.community.featureflags

import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.data.Logger
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.marker.setFeatureFlagsFailureAttrs
import com.obnerex.community.marker.setFeatureFlagsSuccessAttrs
import com.obnerex.community.marker.setIsSuccess
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.webview.CommunityWebViewEngine
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Marker calls such as start, end, endError and mark come from delegating MarkerScope to
 * markerScope.
 */
class GaterFlagsHandlerImpl(
    override val params: JavaScriptAPI.GaterFlagsAPI.Params,
    override val logger: Logger,
    override val activityRef: WeakReference<CommunitiesWebviewActivity>,
    val markerScope: MarkerScope<GlobalMarker>
) : GaterFlagsHandler, MarkerScope<GlobalMarker> by markerScope {

    companion object {
        const val PLATFORM = "Android"
        /**
         * Kept in the companion, so one fetch guard is shared by every instance.
         */
        private var isGaterFlagsFetched = false
        fun resetGaterFlagsFetchStatus() {
            isGaterFlagsFetched = false
        }
    }

    /**
     * Set by fetchGaterFlags only when no flags cache exists; invokeCompletion runs whatever it
     * holds at that moment.
     */
    private var completionBlock: (suspend () -> Unit)? = null

    /**
     * Each new handler clears the shared guard, so the first fetchGaterFlagsIfNeeded on a fresh
     * instance always fetches.
     */
    init {
        resetGaterFlagsFetchStatus()
    }

    /**
     * Snapshot of cache availability taken at construction; nothing in this class updates it
     * afterwards.
     */
    override val isCacheAvailable = MutableStateFlow(AppServices.isFlagsCacheAvailable())
    private val activity get() = activityRef.get()

    override suspend fun fetchGaterFlagsIfNeeded(onCompletion: (suspend () -> Unit)?) {
        // Already fetched: the callback runs right away and no script is evaluated.
        if (isGaterFlagsFetched) {
            onCompletion?.invoke()
            return
        }
        // Set before fetching so a repeat call during the fetch takes the early return; the error
        // paths in fetchGaterFlags clear it again.
        isGaterFlagsFetched = true
        fetchGaterFlags(onCompletion)
    }

    override suspend fun fetchGaterFlags(onCompletion: (suspend () -> Unit)?) {
        // With a cache, the caller is released at once, yet the fetch still runs and refreshes the
        // flags; this callback is not stored, so invokeCompletion will not call it again.
        if (AppServices.isFlagsCacheAvailable()) {
            onCompletion?.invoke()
        } else {
            completionBlock = onCompletion
        }

        start(GlobalMarker.GaterFlagsFetch) {
            setEventAttributes(buildEventAttr(GlobalServices.userManager))
        }

        val activity = activity
        // The activity is weakly held and may be gone; the marker is closed as an error and the
        // guard is cleared so a later call can retry.
        if (activity == null) {
            endError(GlobalMarker.GaterFlagsFetch) {
                setEventAttributes(buildErrorEvent(GlobalServices.userManager, message = "Activity is null"))
            }
            resetGaterFlagsFetchStatus()
            invokeCompletion()
            return
        }

        val script = JavaScriptAPI.gaterFlags(params)
        val engine: CommunityWebViewEngine = activity.navigationPosition.first().engine
        // Only an Error result is handled here; for any other result the GaterFlagsFetch marker
        // stays open until onGateFlagsFetchSuccess or onGateFlagsFetchFailed ends it.
        when (val result = with(engine) { (engine as WebView).evaluateJavaScript(script) }) {
            is EvaluationResult.Error -> {
                logger.e("Gater Flags HAM Execution Failed with error $result")
                endError(GlobalMarker.GaterFlagsFetch) {
                    setEventAttributes(
                        buildErrorEvent(
                            GlobalServices.userManager,
                            message = "Gater Flags HAM Execution Failed with error $result"
                        )
                    )
                }
                mark(GlobalMarker.FeatureFlags) {
                    setFeatureFlagsFailureAttrs(
                        isServlet = false,
                        errorReason = "Gater Flags HAM Execution Failed with error $result"
                    )
                }
                resetGaterFlagsFetchStatus()
                invokeCompletion()
            }

            else -> {
                // do nothing
            }
        }
    }

    override fun onGateFlagsFetchSuccess(json: String?) {
        try {
            json?.let {
                // Throws if the text is not valid JSON or is not a JSON object; the catch below
                // then records the failure.
                val flags = Json.parseToJsonElement(it).jsonObject.toMap()
                AppServices.updateGaterFlags(flags)
                end(GlobalMarker.GaterFlagsFetch) {
                    setEventAttributes(buildEventAttr(GlobalServices.userManager))
                    setIsSuccess(true)

                }
                mark(GlobalMarker.FeatureFlags) {
                    setFeatureFlagsSuccessAttrs(isServlet = false, flags = json)
                }
            } ?: run {
                endError(GlobalMarker.GaterFlagsFetch) {
                    setEventAttributes(buildErrorEvent(GlobalServices.userManager, message = "Gate flags response is null"))
                }
                mark(GlobalMarker.FeatureFlags) {
                    setFeatureFlagsFailureAttrs(
                        isServlet = false,
                        errorReason = "Gate flags response is null"
                    )
                }
            }
        } catch (e: Exception) {
            endError(GlobalMarker.GaterFlagsFetch) {
                setEventAttributes(buildErrorEvent(GlobalServices.userManager, message = e.message))
            }
            mark(GlobalMarker.FeatureFlags) {
                setFeatureFlagsFailureAttrs(
                    isServlet = false,
                    errorReason = "Error while fetching GaterFlags: error: ${e.message}"
                )
            }
        }
        // Reached on every path, including null and malformed input, so a waiting caller is
        // released.
        invokeCompletion()
    }

    override fun onGateFlagsFetchFailed(error: String?) {
        endError(GlobalMarker.GaterFlagsFetch) {
            setEventAttributes(buildErrorEvent(GlobalServices.userManager, message = error))
        }
        mark(GlobalMarker.FeatureFlags) {
            setFeatureFlagsFailureAttrs(
                isServlet = false,
                errorReason = "Error while fetching GaterFlags: error: $error")
        }
        invokeCompletion()
    }

    // Runs the stored completion block on the background scope.
    private fun invokeCompletion() {
        // Launched rather than called directly because this method is not a suspend function while
        // the block is.
        BackgroundScope.launch {
            completionBlock?.invoke()
        }
    }
}
