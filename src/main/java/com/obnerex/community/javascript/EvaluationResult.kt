/*
 * The outcome of a script evaluation: either a result string, which may be null, or the error
 * thrown.
 */
package com.obnerex.community.javascript

sealed class EvaluationResult {
    data class Success(val value: String?) : EvaluationResult()
    data class Error(val throwable: Throwable) : EvaluationResult()
}
