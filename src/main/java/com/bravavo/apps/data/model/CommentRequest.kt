/*
 * Serializable comment body, where parentId defaults to null when omitted.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentRequest(
    val content: String,
    val parentId: Long? = null
)
