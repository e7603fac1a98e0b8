/*
 * Serializable request naming an email address; purpose is "REGISTER" unless the caller supplies
 * another.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeRequest(
    val email: String,
    val purpose: String = "REGISTER",
)
