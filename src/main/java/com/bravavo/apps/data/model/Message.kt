/*
 * Holds one message from a sender to a receiver, as decoded from JSON.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the JSON; a missing contentType then reads TEXT.
 */
@Serializable
data class Message(
    val id: Long,
    val senderId: Long,
    val senderNickname: String,
    val senderAvatarUrl: String? = null,
    val receiverId: Long,
    val content: String,
    val contentType: String = "TEXT",
    val createdAt: String = ""
)
