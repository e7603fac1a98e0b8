/*
 * Holds the authentication state the UI observes and exposes it read-only through a StateFlow.
 * Register and both login methods go through run, which marks loading, performs the API call,
 * unwraps it with required and passes the response to accept. accept stores the tokens and user ID
 * and marks the user logged in. On creation the token manager is handed to ApiClient, a true
 * session-expired signal triggers logout, and an existing login reloads the profile.
 */
package com.bravavo.apps.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.api.AuthApi
import com.bravavo.apps.data.api.UserApi
import com.bravavo.apps.data.model.LoginResponse
import com.bravavo.apps.data.model.RegisterRequest
import com.bravavo.apps.data.model.User
import com.bravavo.apps.data.model.required
import com.bravavo.apps.util.TokenManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    private val api = AuthApi()
    private val tokens = TokenManager()
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    init {
        ApiClient.tokenManager = tokens
        // Drop the local session whenever the API client reports it as expired.
        viewModelScope.launch {
            ApiClient.sessionExpired.collect { if (it) logout() }
        }
        if (tokens.isLoggedIn()) {
            run {
                val profile = UserApi().getProfile()
                setUser(profile.required())
            }
        }
    }

    private fun run(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                // Clearing the previous error means a retry that succeeds leaves no stale message
                // behind.
                _state.value = _state.value.copy(isLoading = true, error = null)
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of being shown as an
                // error message.
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            } finally {
                // Runs after success, failure and cancellation alike, so isLoading cannot stay
                // true.
                _state.value = _state.value.copy(isLoading = false)
            }
        }
    }

    fun accept(data: LoginResponse) {
        tokens.saveTokens(data.accessToken, data.refreshToken)
        tokens.saveUserId(data.user.id)
        // A StateFlow does not emit a value equal to its current one, so resetting to false lets a
        // later expiry emit true again and reach the collector in init.
        ApiClient.sessionExpired.value = false
        setUser(data.user)
    }

    fun setUser(user: User) {
        _state.value = _state.value.copy(isLoggedIn = true, user = user)
    }

    fun register(request: RegisterRequest) = run { accept(api.register(request).required()) }

    fun loginByPassword(email: String, password: String) = run { accept(api.login(email, password).required()) }

    fun loginByCode(email: String, code: String) = run { accept(api.loginByCode(email, code).required()) }

    fun logout() {
        tokens.clearTokens()
        // A fresh AuthState drops the user, the error and the loading flag in one step.
        _state.value = AuthState()
        ApiClient.sessionExpired.value = false
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }
}
