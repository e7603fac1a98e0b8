/*
 * Serializable registration payload carrying the email with its code, nickname, password and its
 * confirmation, birth date, phone country code and number, and a bio that defaults to empty.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val code: String,
    val nickname: String,
    val password: String,
    val confirmPassword: String,
    val birthDate: String,
    val phoneCountryCode: String,
    val phoneNumber: String,
    val bio: String = "",
)
