/*
 * Serializable user account record; every field except id has a default, so JSON without those
 * keys still decodes.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminUser(
    val id: Long,
    val email: String = "",
    val nickname: String = "",
    val bio: String? = null,
    val role: String = "USER",
    val disabled: Boolean = false,
    val createdAt: String = "",
)
