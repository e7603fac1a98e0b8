/*
 * Pairs the old and new password in one serializable object.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String
)
