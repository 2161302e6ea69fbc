package com.obnerex.community.featureflags

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.data.Logger
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.StateFlow

/** Fetches the gater flags from the page of the main screen. */
interface GaterFlagsHandler {
    val params: JavaScriptAPI.GaterFlagsAPI.Params
    val logger: Logger
    val activityRef: WeakReference<CommunitiesWebviewActivity>
    val isCacheAvailable: StateFlow<Boolean>

    suspend fun fetchGaterFlagsIfNeeded(onCompletion: (suspend () -> Unit)?)
    suspend fun fetchGaterFlags(onCompletion: (suspend () -> Unit)?)

    /** The page's answer: the JSON of the flags. */
    fun onGateFlagsFetchSuccess(json: String?)
    fun onGateFlagsFetchFailed(error: String?)
}
