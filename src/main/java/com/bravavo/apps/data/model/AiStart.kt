package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Payload of the stream's start event: the saved user message and the assistant message being
 * generated.
 */
@Serializable
data class AiStart(val userMessage: AiMessage, val assistantMessage: AiMessage)
