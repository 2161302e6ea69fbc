package com.obnerex.community.bridge

import android.webkit.JavascriptInterface
import com.obnerex.community.featureflags.GaterFlagsHandler
import org.json.JSONObject

/** The scripts the app runs in the community's pages. */
object JavaScriptAPI {
    object GaterFlagsAPI {
        /** The name under which [Answer] is added to the web view. */
        const val INTERFACE_NAME = "GaterFlagsAPI"

        class Params(val platform: String)

        /** Hands the page's answer to the handler. */
        class Answer(private val handler: GaterFlagsHandler) {
            @JavascriptInterface
            fun onSuccess(json: String?) = handler.onGateFlagsFetchSuccess(json)

            @JavascriptInterface
            fun onFailure(error: String?) = handler.onGateFlagsFetchFailed(error)
        }
    }

    /** Asks the page's `getGaterFlags` for the flags; the answer comes back through [GaterFlagsAPI.Answer]. */
    fun gaterFlags(params: GaterFlagsAPI.Params): String {
        val args = JSONObject().put("platform", params.platform)
        return """
            (function (api) {
              try {
                Promise.resolve(window.getGaterFlags($args)).then(
                  function (flags) { api.onSuccess(JSON.stringify(flags)); },
                  function (error) { api.onFailure(String(error)); });
              } catch (error) {
                api.onFailure(String(error));
              }
            })(window.${GaterFlagsAPI.INTERFACE_NAME});
        """.trimIndent()
    }
}
