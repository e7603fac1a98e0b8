/*
 * Holds one article as a serializable record; every field has a default, so absent keys still
 * decode.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Only content and version accept null, and status starts as "draft".
 */
@Serializable data class AdminArticle(val slug: String = "", val title: String = "", val summary: String = "", val category: String = "技术", val publishedAt: String = "", val author: String = "Sample Studio", val status: String = "draft", val content: String? = "", val version: String? = null)
