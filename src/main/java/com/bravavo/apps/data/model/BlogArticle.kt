/*
 * Describes one blog article; every field but slug has a default, so partial data still decodes.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails when slug is absent, and an omitted content stays null rather than empty.
 */
@Serializable
data class BlogArticle(
    val slug: String,
    val title: String = "",
    val summary: String = "",
    val category: String = "",
    val publishedAt: String = "",
    val author: String = "",
    val content: String? = null,
    val readingMinutes: Int = 0,
)
