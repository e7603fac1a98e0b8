/*
 * Holds one user's profile, friendship and account fields as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults take them when absent from decoded input; id and nickname have none, so
 * input missing either fails to decode.
 */
@Serializable
data class User(
    val id: Long,
    val email: String = "",
    val nickname: String,
    val avatarUrl: String? = null,
    val bio: String? = null,
    val createdAt: String = "",
    val isFriend: Boolean = false,
    val requestId: Long? = null,
    val role: String = "USER",
    val disabled: Boolean = false,
    val birthDate: String? = null,
    val age: Int? = null,
    val phoneCountryCode: String? = null,
    val phoneNumber: String? = null,
)
