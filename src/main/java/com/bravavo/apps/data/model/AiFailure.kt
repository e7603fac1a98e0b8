/*
 * Holds a failure message as a value that kotlinx.serialization can encode and decode.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AiFailure(val message: String)
