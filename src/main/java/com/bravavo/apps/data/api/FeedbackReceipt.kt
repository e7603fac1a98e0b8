/*
 * Wraps a single Long id that kotlinx.serialization can encode and decode.
 */
package com.bravavo.apps.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackReceipt(val id: Long)
