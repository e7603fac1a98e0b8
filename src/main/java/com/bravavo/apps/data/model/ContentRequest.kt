/*
 * Serializable payload with one required content string, built by kotlinx.serialization's
 * generated serializer.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ContentRequest(val content: String)
