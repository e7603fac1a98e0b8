/*
 * Serializable request body pairing an email address with its verification code.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequest(val email: String, val code: String)
