package com.bravavo.apps.data.api

import com.bravavo.apps.data.model.ApiResponse
import com.bravavo.apps.data.model.LoginRequest
import com.bravavo.apps.data.model.LoginResponse
import com.bravavo.apps.data.model.RegisterRequest
import com.bravavo.apps.data.model.ResetGrant
import com.bravavo.apps.data.model.ResetPasswordRequest
import com.bravavo.apps.data.model.SendCodeRequest
import com.bravavo.apps.data.model.VerifyEmailRequest
import com.bravavo.apps.data.model.required
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class AuthApi {

    /**
     * Getters rather than stored values, so each call reads ApiClient afresh and a changed client
     * or base URL applies without recreating AuthApi.
     */
    private val http: HttpClient get() = ApiClient.httpClient
    private val base: String get() = "${ApiClient.baseUrl}/api/v1/auth"

    /** Sends a verification code to [email] for the given [purpose]. */
    suspend fun sendCode(email: String, purpose: String = "REGISTER"): ApiResponse<Unit> {
        return http.post("$base/send-code") {
            setBody(SendCodeRequest(email.trim(), purpose))
        }.body<ApiResponse<Unit>>()
    }

    suspend fun register(request: RegisterRequest): ApiResponse<LoginResponse> {
        return http.post("$base/register") {
            // Sent unchanged; unlike the other calls, no email trimming happens here.
            setBody(request)
        }.body<ApiResponse<LoginResponse>>()
    }

    /** Password login. */
    suspend fun login(email: String, password: String): ApiResponse<LoginResponse> {
        return http.post("$base/login") {
            // Only the email is trimmed; the password is sent exactly as typed, spaces included.
            setBody(LoginRequest(email.trim(), password))
        }.body<ApiResponse<LoginResponse>>()
    }

    /** Login with an e-mailed verification code instead of a password. */
    suspend fun loginByCode(email: String, code: String): ApiResponse<LoginResponse> {
        return http.post("$base/login") {
            // Uses the same login endpoint as password login; the request carries the code and
            // leaves the password at its default.
            setBody(LoginRequest(email.trim(), code = code))
        }.body<ApiResponse<LoginResponse>>()
    }

    /** Checks a password reset code and unwraps the resulting reset grant. */
    suspend fun verify(email: String, code: String): ResetGrant =
        http.post("$base/reset-password/verify") {
            setBody(VerifyEmailRequest(email.trim(), code))
        }.body<ApiResponse<ResetGrant>>().required()

    /** Sets a new password using the reset token; a code other than 200 throws the server's message. */
    suspend fun reset(token: String, password: String, confirm: String) {
        http.post("$base/reset-password") {
            setBody(ResetPasswordRequest(token, password, confirm))
        }.body<ApiResponse<Unit>>().let { if (it.code != 200) throw IllegalStateException(it.message) }
    }
}
