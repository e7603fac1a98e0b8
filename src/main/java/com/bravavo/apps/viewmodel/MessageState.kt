/*
 * Holds one immutable snapshot of chat sessions, messages, user lists, status flags, text messages
 * and paging values.
 */
package com.bravavo.apps.viewmodel

import com.bravavo.apps.data.model.ChatSession
import com.bravavo.apps.data.model.Message
import com.bravavo.apps.data.model.User

/**
 * Every field has a default, so MessageState() gives an empty, idle state; as a data class, copy()
 * makes changed instances and leaves earlier ones unchanged.
 */
data class MessageState(
    val isLoading: Boolean = false,
    val sending: Boolean = false,
    val chatSessions: List<ChatSession> = emptyList(),
    val currentMessages: List<Message> = emptyList(),
    val friends: List<User> = emptyList(),
    val searchResults: List<User> = emptyList(),
    val pendingRequests: List<User> = emptyList(),
    val currentChatFriendId: Long? = null,
    val error: String? = null,
    val notice: String? = null,
    val page: Int = 0,
    val hasMore: Boolean = false
)
