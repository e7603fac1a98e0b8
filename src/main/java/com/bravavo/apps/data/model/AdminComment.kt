/*
 * Holds one comment record that kotlinx serialization can encode and decode.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; they then take those defaults.
 */
@Serializable
data class AdminComment(
    val id: Long,
    val articleSlug: String,
    val userId: Long,
    val userNickname: String,
    val parentId: Long? = null,
    val content: String,
    val hidden: Boolean = false,
    val createdAt: String = ""
)
