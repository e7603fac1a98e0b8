/*
 * Holds one message between two users, serializable with kotlinx.serialization.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Because createdAt has a default, decoding succeeds when that field is absent from the input.
 */
@Serializable
data class AdminMessage(
    val id: Long,
    val senderId: Long,
    val senderNickname: String,
    val receiverId: Long,
    val receiverNickname: String,
    val content: String,
    val contentType: String,
    val createdAt: String = "",
)
