/*
 * Carries one page of records plus total counts and paging position.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Missing JSON fields decode to these defaults, giving an empty page.
 */
@Serializable
data class PageVO<T>(
    val records: List<T> = emptyList(),
    val total: Long = 0,
    val page: Int = 0,
    val size: Int = 20,
    val totalPages: Int = 0,
)
