package com.obnerex.community.webview

import android.webkit.WebView
import com.obnerex.community.javascript.EvaluationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** A web view that shows the community. */
interface CommunityWebViewEngine {
    /** Runs [script] in the page; its value, or the error that stopped it. */
    suspend fun WebView.evaluateJavaScript(script: String): EvaluationResult = withContext(Dispatchers.Main) {
        try {
            suspendCancellableCoroutine<EvaluationResult> { continuation ->
                evaluateJavascript(script) { continuation.resume(EvaluationResult.Success(it)) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            EvaluationResult.Error(e)
        }
    }
}
