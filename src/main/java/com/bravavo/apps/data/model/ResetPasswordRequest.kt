/*
 * Serializable request body holding a reset token and the new password, entered twice.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val resetToken: String,
    val newPassword: String,
    val confirmPassword: String,
)
