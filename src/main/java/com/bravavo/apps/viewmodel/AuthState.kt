/*
 * Immutable auth state whose defaults mean idle, logged out, no error and no user.
 */
package com.bravavo.apps.viewmodel

import com.bravavo.apps.data.model.User

data class AuthState(
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
    val error: String? = null,
    val user: User? = null
)
