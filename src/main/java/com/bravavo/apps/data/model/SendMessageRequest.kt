/*
 * Serializable message to the user whose id is receiverId; contentType defaults to "TEXT".
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val receiverId: Long,
    val content: String,
    val contentType: String = "TEXT",
)
