/*
 * Serializable feedback record whose userId is nullable, while diagnostics and createdAt default
 * when missing.
 */
package com.bravavo.apps.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackEntry(
    val id: Long,
    val userId: Long?,
    val content: String,
    val diagnostics: String? = null,
    val createdAt: String = ""
)
