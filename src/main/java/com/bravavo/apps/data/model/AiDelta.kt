/*
 * Serializable wrapper around one required text field named content.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AiDelta(
    val content: String
)
