/*
 * Serializable pairing of one AiConversation with a list of AiMessage entries.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AiDetail(
    val conversation: AiConversation,
    val messages: List<AiMessage>
)
