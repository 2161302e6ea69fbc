package com.obnerex.community.feedback

import com.obnerex.community.feedbackui.model.Issue

/** The text of one log, under its name. */
data class LocalLog(val name: String, val data: String)

interface LocalLogConsumer {
    /** The logs as one text, at most [maxBytesFromEnd] bytes of it when given. */
    suspend fun consumeUnified(maxBytesFromEnd: Int?): String
}

/**
 * Cuts the logs to [maxBytesFromEnd] bytes in all, each keeping its end and a share of the bytes in
 * proportion to its size; all of them when null or when they fit.
 */
fun List<LocalLog>.proportionalTruncateFromEnd(maxBytesFromEnd: Int?): List<LocalLog> {
    val sizes = map { it.data.toByteArray().size }
    val total = sizes.sum()
    if (maxBytesFromEnd == null || total <= maxBytesFromEnd) return this
    return mapIndexed { index, log ->
        val bytes = log.data.toByteArray()
        val keep = (sizes[index].toLong() * maxBytesFromEnd / total).toInt()
        log.copy(data = String(bytes, bytes.size - keep, keep))
    }
}

/** How an issue is named in the feedback body. */
fun bodyIssue(issue: Issue): String = issue.name
