/*
 * Calls the versioned client, feedback, admin inbox and account endpoints as suspend functions on
 * the shared ApiClient. Every call except closeAccount decodes an ApiResponse envelope and passes
 * it to required; closeAccount returns without reading the response.
 */
package com.bravavo.apps.data.api

import com.bravavo.apps.data.model.ApiResponse
import com.bravavo.apps.data.model.LoginResponse
import com.bravavo.apps.data.model.required
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Client status, feedback, and account endpoints.
 */
class ClientApi {
    /**
     * A getter rather than a stored value, so each call reads ApiClient's current client.
     */
    private val httpClient get() = ApiClient.httpClient
    /**
     * Rebuilt on every access, so a changed ApiClient.baseUrl applies to the next request.
     */
    private val base get() = "${ApiClient.baseUrl}/api/v1"

    suspend fun status(): ClientStatus = required(
        httpClient.get("$base/client/status") {
            // Sends client=labapps as a query parameter and overrides the timeouts for this
            // request only: 8 seconds overall, 5 seconds to connect.
            parameter("client", "labapps"); timeout { requestTimeoutMillis = 8_000; connectTimeoutMillis = 5_000 }
        }.body<ApiResponse<ClientStatus>>()
    )

    suspend fun feedback(content: String, diagnostics: String?): FeedbackReceipt = required(
        httpClient.post("$base/client/feedback") {
            setBody(FeedbackRequest(content, diagnostics))
        }.body<ApiResponse<FeedbackReceipt>>()
    )

    /**
     * The page number is sent as a query parameter, for example ?page=2.
     */
    suspend fun feedbackInbox(page: Int): List<FeedbackEntry> = required(
        httpClient.get("$base/admin/feedback") { parameter("page", page) }.body<ApiResponse<List<FeedbackEntry>>>()
    )

    /** Revokes the account's sessions on other devices and returns the login response. */
    suspend fun revokeOtherDevices(password: String): LoginResponse = required(
        httpClient.post("$base/account/sessions/revoke-others") {
            // The password is sent in a one-entry map body.
            setBody(mapOf("password" to password))
        }.body<ApiResponse<LoginResponse>>()
    )

    /** Closes this account. */
    suspend fun closeAccount(password: String) {
        // The response is not decoded or passed to required.
        httpClient.post("$base/account/close") { setBody(mapOf("password" to password)) }
    }
}
