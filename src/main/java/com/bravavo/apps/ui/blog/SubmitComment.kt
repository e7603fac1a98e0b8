/*
 * Sends a comment for a slug through BlogApi while driving Compose state the caller owns: busy
 * spans the call, a failure becomes the error message and success resets the draft.
 */
package com.bravavo.apps.ui.blog

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bravavo.apps.data.api.BlogApi
import com.bravavo.apps.data.model.BlogComment
import java.util.concurrent.CancellationException

internal suspend fun submitComment(
    slug: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    text: MutableState<String>,
    parent: MutableState<BlogComment?>,
    refresh: MutableIntState
) {
    busy.value = true
    error.value = null
    try {
        BlogApi().comment(slug, text.value.trim(), parent.value?.id)
        text.value = ""
        parent.value = null
        // Bumping the counter, for example from 2 to 3, gives anything reading it a new value to
        // react to.
        refresh.intValue += 1
    } catch (cancelled: CancellationException) {
        // Let coroutine cancellation propagate instead of showing it as an error
        throw cancelled
    } catch (failure: Exception) {
        error.value = failure.message
    } finally {
        // This runs after success, failure or cancellation, so busy does not stay set.
        busy.value = false
    }
}
