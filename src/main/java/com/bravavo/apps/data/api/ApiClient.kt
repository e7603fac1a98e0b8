/*
 * Builds one shared Ktor client that adds the stored access token to each request, except auth
 * endpoints and the client status check. On a 401 it refreshes the tokens under a mutex, using a
 * separate client that skips this interceptor, and then replays the request once with the new
 * token. Any final status of 400 or above is raised as an ApiFailure. Lost sessions are reported
 * through sessionExpired. While tokenManager is null, requests go out without an Authorization
 * header and no refresh is tried.
 */
package com.bravavo.apps.data.api

import com.bravavo.apps.data.model.ApiResponse
import com.bravavo.apps.data.model.LoginResponse
import com.bravavo.apps.data.model.required
import com.bravavo.apps.util.TokenManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalSerializationApi::class)
object ApiClient {

    /**
     * When this is null, getAccessToken yields nothing, so sentAuthorization stays null and
     * neither the refresh branch nor the forced logout can run.
     */
    var tokenManager: TokenManager? = null

    var baseUrl: String = getDefaultApiBaseUrl()

    /**
     * Set to true whenever tokens are cleared because a refresh was refused or the account is
     * reported disabled. Nothing in this object sets it back to false.
     */
    val sessionExpired = MutableStateFlow(false)

    /**
     * Unknown response fields are ignored, and values that can't be decoded fall back to property
     * defaults. encodeDefaults makes request bodies include fields left at their defaults.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
    }

    private val refreshLock = Mutex()
    // 刷新必须绕过认证拦截器，避免把过期 Access Token 再次挂到 Refresh 请求上。
    private val refreshClient = HttpClient {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 60_000
        }
    }

    fun imageUrl(value: String?): String? {
        if (value == null) return null
        if (value.startsWith("/")) return "$baseUrl$value"
        if (baseUrl.startsWith("http://10.0.2.2:")) {
            return value
                .replace("http://localhost:8080/", "$baseUrl/")
                .replace("http://127.0.0.1:8080/", "$baseUrl/")
        }
        return value
    }

    val httpClient = HttpClient {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 60_000
        }
        defaultRequest {
            contentType(ContentType.Application.Json)
        }
    }.also { client ->
        client.plugin(HttpSend).intercept { request ->
            val path = request.url.encodedPath
            // These paths never get a bearer header, so a 401 or 403 from them never triggers a
            // refresh or a logout.
            val isAuthPath = path.startsWith("/api/v1/auth/") || path == "/api/v1/client/status"
            // Any Authorization header the caller set is dropped, so the only token sent is the
            // one from tokenManager.
            request.headers.remove(HttpHeaders.Authorization)
            if (!isAuthPath) {
                tokenManager?.getAccessToken()?.let {
                    request.headers.append(HttpHeaders.Authorization, "Bearer $it")
                }
            }
            // 记下这一次请求实际发出的授权头，用于之后判断令牌是否已被其他请求刷新。
            val sentAuthorization = request.headers[HttpHeaders.Authorization]
            var call = execute(request)

            if (
                call.response.status == HttpStatusCode.Unauthorized &&
                !isAuthPath &&
                sentAuthorization != null
            ) {
                // The block yields a usable access token, or null. With null, the original 401
                // response is kept and then raised as an ApiFailure below.
                val refreshedAccessToken = refreshLock.withLock {
                    val latestToken = tokenManager?.getAccessToken()
                    // If the stored token is "B" while this request sent "Bearer A", another
                    // request has already refreshed, so "B" is reused without a second refresh
                    // call.
                    if (latestToken != null && "Bearer $latestToken" != sentAuthorization) {
                        // 并发请求只允许安全轮换触发一次刷新；其他请求复用第一次刷新拿到的新 Access Token。
                        latestToken
                    } else {
                        // With no refresh token stored, nothing can be renewed, so the 401 is
                        // kept.
                        val refreshToken = tokenManager?.getRefreshToken() ?: return@withLock null
                        val response = HttpStatement(
                            HttpRequestBuilder().apply {
                                method = HttpMethod.Post
                                url("$baseUrl/api/v1/auth/refresh")
                                contentType(ContentType.Application.Json)
                                setBody(mapOf("refreshToken" to refreshToken))
                            },
                            refreshClient,
                        ).execute()
                        // This is checked after the network call because the stored refresh token
                        // may have been replaced or cleared while the request was in flight.
                        if (tokenManager?.getRefreshToken() != refreshToken) {
                            // 刷新期间 Refresh Token 已被更换或清除，放弃本次结果，不再重试请求。
                            return@withLock null
                        }
                        // A 401 or 403 logs the user out. Any other status of 400 or above throws
                        // while keeping the tokens. Only statuses below 400 are parsed and saved.
                        when (response.status.value) {
                            401, 403 -> {
                                // 只有服务器明确拒绝刷新凭证时才清理本地令牌，避免把临时网络问题误判为登录失效。
                                tokenManager?.clearTokens()
                                sessionExpired.value = true
                                null
                            }
                            in 400..Int.MAX_VALUE -> throw ApiFailure(response.status.value, "暂时无法续期，请重试")
                            else -> {
                                val login = response.body<ApiResponse<LoginResponse>>().required()
                                tokenManager?.saveTokens(login.accessToken, login.refreshToken)
                                login.accessToken
                            }
                        }
                    }
                }
                // The request is replayed only once. If the replay also returns 401, no further
                // refresh is tried.
                refreshedAccessToken?.let { accessToken ->
                    request.headers.remove(HttpHeaders.Authorization)
                    request.headers.append(HttpHeaders.Authorization, "Bearer $accessToken")
                    call = execute(request)
                }
            }

            // 只有确实是这次请求使用过的令牌被拒绝，且返回内容明确指向账号状态时，才清除本地登录。
            if (
                call.response.status == HttpStatusCode.Forbidden &&
                !isAuthPath &&
                sentAuthorization != null &&
                sentAuthorization == tokenManager?.getAccessToken()?.let { "Bearer $it" } &&
                call.response.bodyAsText().contains("账号不存在或已停用")
            ) {
                tokenManager?.clearTokens()
                sessionExpired.value = true
            }
            // The error message comes from the JSON "message" field: {"message":"x"} gives "x". A
            // body that isn't JSON, or has no message, gives the generic text with the status
            // code, such as 500.
            if (call.response.status.value >= 400) {
                val body = call.response.bodyAsText()
                throw ApiFailure(
                    status = call.response.status.value,
                    message = runCatching { json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.content }
                        .getOrNull()
                        ?: "请求失败（${call.response.status.value}）",
                )
            }
            call
        }
    }
}
