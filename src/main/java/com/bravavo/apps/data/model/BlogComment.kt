/*
 * Models one blog comment for kotlinx serialization, with replies nested as a tree of comments.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Fields left out of the input decode to defaults: null, no replies, empty createdAt.
 */
@Serializable
data class BlogComment(
    val id: Long,
    val articleSlug: String,
    val userId: Long,
    val userNickname: String,
    val userAvatarUrl: String? = null,
    val parentId: Long? = null,
    val content: String,
    val replies: List<BlogComment> = emptyList(),
    val createdAt: String = ""
)
