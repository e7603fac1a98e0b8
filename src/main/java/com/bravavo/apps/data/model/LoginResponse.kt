/*
 * Holds the reply to a login: access and refresh tokens plus the user.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: User
)
