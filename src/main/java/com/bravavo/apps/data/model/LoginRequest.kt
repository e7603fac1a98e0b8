/*
 * Login payload where email is required while password and code default to null, so either may be
 * omitted.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String? = null, val code: String? = null)
