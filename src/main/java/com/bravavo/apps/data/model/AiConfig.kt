/*
 * Serializable settings; absent keys decode as disabled with a blank model.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AiConfig(
    val enabled: Boolean = false,
    val model: String = "",
)
