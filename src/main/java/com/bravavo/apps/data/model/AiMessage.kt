/*
 * Serializable record of one message in a conversation, holding its role, text, status, optional
 * reasoning and feedback score.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input and then take these values.
 */
@Serializable
data class AiMessage(
    val id: Long,
    val conversationId: Long,
    val role: String,
    val content: String = "",
    val status: String = "complete",
    val createdAt: String = "",
    val reasoning: String? = null,
    /** 1 liked, -1 disliked, 0 neither. */
    val feedback: Int = 0,
)
