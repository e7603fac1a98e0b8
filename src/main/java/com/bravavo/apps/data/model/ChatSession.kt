/*
 * Serializable per-friend chat summary in which every field after the nickname has a default, so
 * decoded payloads may omit it.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSession(
    val friendId: Long,
    val friendNickname: String,
    val friendAvatarUrl: String? = null,
    val lastMessage: String = "",
    val lastMessageType: String = "TEXT",
    val lastMessageTime: String = "",
    val unreadCount: Int = 0
)
