/*
 * Serializable conversation record; missing title, model and updatedAt fields take the declared
 * defaults.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AiConversation(
    val id: Long,
    val title: String = "新对话",
    val model: String = "",
    val updatedAt: String = ""
)
