/*
 * Keeps the messaging screen's state in one StateFlow of MessageState and updates it from REST
 * calls through MessageApi and UserApi and from a live MessageSocket. When the view model is
 * created, a looping coroutine checks the stored token and profile and then listens on the socket.
 * Each incoming message is merged into the open chat and triggers a session reload. Most user
 * actions go through run, which clears the error, launches in viewModelScope and stores any
 * exception message in the state. beginChat and pollChat choose the open chat, older pages back
 * through its history, and the send paths guard with the sending flag before refreshing.
 */
package com.bravavo.apps.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.api.MessageApi
import com.bravavo.apps.data.api.MessageSocket
import com.bravavo.apps.data.api.UserApi
import com.bravavo.apps.data.model.SendMessageRequest
import com.bravavo.apps.data.model.required
import com.bravavo.apps.ui.shared.PickedImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessageViewModel : ViewModel() {
    private val api = MessageApi()
    private val users = UserApi()
    private val _state = MutableStateFlow(MessageState())
    val state = _state.asStateFlow()
    private var socketJob: Job? = null

    init { reconnectSocket() }

    fun reconnectSocket() {
        // Cancelling the previous loop keeps only one socket listener active, so repeated calls do
        // not deliver duplicate messages.
        socketJob?.cancel()
        socketJob = viewModelScope.launch {
            var retry = false
            while (isActive) {
                // The first pass connects at once. Every later pass, after listen returns or
                // throws, waits 3000 ms first.
                if (retry) delay(3000)
                retry = true
                try {
                    // With no access token the whole coroutine ends instead of retrying every 3 s.
                    ApiClient.tokenManager?.getAccessToken() ?: return@launch
                    // The profile call must succeed before the socket opens. A failure falls into
                    // the catch below and the loop retries.
                    required(users.getProfile())
                    // The token is read again after the profile call, and that value is the one
                    // handed to listen.
                    val token = ApiClient.tokenManager?.getAccessToken() ?: return@launch
                    val ws = MessageSocket()
                    ws.listen(token) { message ->
                        // The chat partner is whichever side of the message is not the current user.
                        val current = ApiClient.tokenManager?.getUserId()
                        // Example: for current user 7, a message from 7 to 9 and a message from 9
                        // to 7 both give partner 9. If no user id is stored, the sender is used.
                        val partnerId = if (current != null && message.senderId == current) message.receiverId else message.senderId
                        if (_state.value.currentChatFriendId == partnerId) {
                            // distinctBy keeps the first entry for an id, so an echo of a message
                            // already in the list is dropped. Sorting by id then restores the
                            // order.
                            val messages = (_state.value.currentMessages + message)
                                .distinctBy { it.id }
                                .sortedBy { it.id }
                            _state.value = _state.value.copy(currentMessages = messages)
                        }
                        // Sessions are reloaded for every incoming message, including messages for
                        // chats that are not open.
                        loadChatSessions()
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so reconnectSocket or reset can end the loop
                    // instead of it being retried as an error.
                    throw e
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun run(block: suspend () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(error = null)
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    /**
     * Unlike run, this suspends in the caller's coroutine and catches its own failures, so
     * markRead and the send paths do not fail because of it.
     */
    suspend fun pollSessions() {
        try {
            val data = required(api.getChatSessions())
            _state.value = _state.value.copy(chatSessions = data, error = null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = _state.value.copy(error = e.message)
        }
    }

    fun loadChatSessions() {
        run { pollSessions() }
    }

    fun loadFriendList() {
        run { _state.value = _state.value.copy(friends = required(users.getFriendList())) }
    }

    fun loadPendingRequests() {
        run { _state.value = _state.value.copy(pendingRequests = required(users.getPendingRequests())) }
    }

    fun searchUsers(keyword: String) {
        run {
            _state.value = _state.value.copy(searchResults = required(users.searchUsers(keyword))
                .filter { it.id != ApiClient.tokenManager?.getUserId() })
        }
    }

    fun sendFriendRequest(id: Long) {
        run {
            users.sendFriendRequest(id)
            _state.value = _state.value.copy(notice = "好友申请已发送")
        }
    }

    fun acceptFriendRequest(id: Long) {
        run {
            users.acceptFriendRequest(id)
            _state.value = _state.value.copy(
                pendingRequests = required(users.getPendingRequests()),
                friends = required(users.getFriendList()),
                notice = "已添加好友")
        }
    }

    fun deleteFriend(id: Long) {
        run {
            users.deleteFriend(id)
            _state.value = _state.value.copy(friends = required(users.getFriendList()))
        }
    }

    fun clearSearchResults() {
        _state.value = _state.value.copy(searchResults = emptyList())
    }

    /**
     * Clears the previous chat's messages and paging at once so the screen does not briefly show
     * another conversation.
     */
    fun beginChat(id: Long) {
        _state.value = _state.value.copy(
            currentMessages = emptyList(), currentChatFriendId = id,
            error = null, page = 0, hasMore = false
        )
    }

    /**
     * Fetches the first page only, with no page argument. Switching to a different id resets the
     * list first.
     */
    suspend fun pollChat(id: Long) {
        if (_state.value.currentChatFriendId != id) {
            _state.value = _state.value.copy(
                currentMessages = emptyList(), currentChatFriendId = id,
                page = 0, hasMore = false
            )
        }
        try {
            val page = required(api.getChatMessages(id))
            // The result is dropped if the open chat changed while the request was in flight.
            if (_state.value.currentChatFriendId != id) return

            val latest = page.records.sortedBy { it.id }
            val oldest = latest.firstOrNull()?.id
            // This keeps history loaded by older that precedes the new page. Example: ids 1–20
            // already loaded and a latest page of 21–40 gives 1–40. An empty page keeps nothing.
            val older = oldest?.let { first -> _state.value.currentMessages.filter { it.id < first } }
                ?: emptyList()
            _state.value = _state.value.copy(
                currentMessages = (older + latest).distinctBy { it.id },
                hasMore = if (_state.value.page == 0) page.totalPages > 1
                else _state.value.hasMore,
                error = null
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = _state.value.copy(error = e.message)
        }
    }

    suspend fun markRead(id: Long, through: Long) {
        // A markRead failure reaches the caller, while errors from the following pollSessions are
        // stored in the state.
        api.markRead(id, through)
        pollSessions()
    }

    fun older(id: Long) {
        // This guard runs before launch, while isLoading is set inside the coroutine.
        if (_state.value.isLoading) return
        run {
            _state.value = _state.value.copy(isLoading = true)
            try {
                val nextPage = _state.value.page + 1
                val page = required(api.getChatMessages(id, nextPage))
                // return@run leaves the block, and finally still clears isLoading.
                if (_state.value.currentChatFriendId != id) return@run
                _state.value = _state.value.copy(
                    currentMessages = (page.records + _state.value.currentMessages)
                        .distinctBy { it.id }.sortedBy { it.id },
                    page = nextPage,
                    hasMore = nextPage + 1 < page.totalPages
                )
            } finally {
                _state.value = _state.value.copy(isLoading = false)
            }
        }
    }

    fun sendMessage(receiverId: Long, content: String, contentType: String = "TEXT", onSent: () -> Unit = {}) {
        // A tap while a send is in progress is ignored.
        if (_state.value.sending) return
        run {
            _state.value = _state.value.copy(sending = true)
            try {
                api.sendMessage(SendMessageRequest(receiverId, content, contentType))
                // onSent runs only after the send call returns, before the refresh.
                onSent()
                if (_state.value.currentChatFriendId != receiverId) pollSessions()
                else pollChat(receiverId)
            } finally {
                _state.value = _state.value.copy(sending = false)
            }
        }
    }

    fun sendImage(receiverId: Long, image: PickedImage) {
        if (_state.value.sending) return
        run {
            _state.value = _state.value.copy(sending = true)
            try {
                // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. require throws
                // IllegalArgumentException, and run shows its message as the error.
                require(image.bytes.size <= 5 * 1024 * 1024) { "图片不能超过5MB" }
                // The uploaded file's returned URL becomes the IMAGE message content.
                val url = api.upload(image.bytes, image.mime)
                api.sendMessage(SendMessageRequest(receiverId, url, "IMAGE"))
                if (_state.value.currentChatFriendId != receiverId) pollSessions()
                else pollChat(receiverId)
            } finally {
                _state.value = _state.value.copy(sending = false)
            }
        }
    }

    fun deleteMessage(id: Long, friend: Long) {
        run {
            // The message is removed locally at once, then pollChat reloads the latest page from
            // the server.
            api.delete(id)
            _state.value = _state.value.copy(
                currentMessages = _state.value.currentMessages.filter { it.id != id }
            )
            pollChat(friend)
        }
    }

    fun reset() {
        // Cancelling the scope stops the socket loop and any running actions, and the state
        // returns to its defaults.
        viewModelScope.cancel()
        _state.value = MessageState()
    }
}
