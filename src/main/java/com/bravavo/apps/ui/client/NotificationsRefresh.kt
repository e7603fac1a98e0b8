/*
 * Refreshes three notification lists at once: pending user requests, chat sessions with unread
 * messages, and blog replies. Each is loaded in its own child coroutine and written into its own
 * Compose state. All loads share one failure flag. Once every load has been joined, the error
 * state is set to a partial-failure message if any load or store failed, and cleared otherwise.
 * Cancellation is rethrown rather than counted as a failure.
 */
package com.bravavo.apps.ui.client

import androidx.compose.runtime.MutableState
import com.bravavo.apps.data.api.BlogApi
import com.bravavo.apps.data.api.MessageApi
import com.bravavo.apps.data.api.UserApi
import com.bravavo.apps.data.model.BlogComment
import com.bravavo.apps.data.model.ChatSession
import com.bravavo.apps.data.model.User
import com.bravavo.apps.data.model.required
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.refreshNotifications(
    requests: MutableState<List<User>?>,
    chats: MutableState<List<ChatSession>?>,
    replies: MutableState<List<BlogComment>?>,
    error: MutableState<String?>,
) {
    var failed = false
    listOf(
        launch { loadInto({ failed = true }, { UserApi().getPendingRequests().required() }, { requests.value = it }) },
        launch { loadInto({ failed = true }, { MessageApi().getChatSessions().required().filter { it.unreadCount > 0 } }, { chats.value = it }) },
        launch { loadInto({ failed = true }, { BlogApi().replies() }, { replies.value = it }) },
    ).joinAll()
    // This runs only after joinAll, so the message covers all three loads. A list whose fetch
    // failed keeps its previous value, because store is never called for it.
    error.value = if (failed) "部分通知加载失败，请刷新重试。" else null
}

// A failed load only marks the refresh as partial so the other loads still complete.
private suspend fun <T> loadInto(fail: () -> Unit, fetch: suspend () -> T, store: (T) -> Unit) {
    val result = try {
        fetch()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        fail()
        return
    }
    try {
        store(result)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        fail()
    }
}
