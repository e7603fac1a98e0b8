/*
 * Maps user-profile and friend operations onto HTTP calls made with ApiClient's shared client and
 * base URL, each a single suspend request whose reply body() decodes. Most methods hand back the
 * ApiResponse envelope, so callers must check its code themselves. changePassword checks the code
 * and throws instead, and avatar returns the User through required(). The class keeps no state
 * between calls, so they can run in any order.
 */
package com.bravavo.apps.data.api

import com.bravavo.apps.data.model.ApiResponse
import com.bravavo.apps.data.model.ChangePasswordRequest
import com.bravavo.apps.data.model.UpdateProfileRequest
import com.bravavo.apps.data.model.User
import com.bravavo.apps.data.model.required
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

class UserApi {
    /**
     * These are getters rather than stored values, so each request reads ApiClient afresh. A
     * replaced client or base URL takes effect without creating a new UserApi.
     */
    private val httpClient get() = ApiClient.httpClient
    private val base get() = ApiClient.baseUrl

    suspend fun getProfile(): ApiResponse<User> =
        httpClient.get("$base/api/v1/user/profile").body()

    suspend fun updateProfile(request: UpdateProfileRequest?): ApiResponse<User> =
        httpClient.put("$base/api/v1/user/profile") {
            setBody(request)
        }.body()

    /**
     * Returns nothing; a code other than 200 in the answer throws the server's message.
     */
    suspend fun changePassword(old: String, new: String) {
        httpClient.put("$base/api/v1/user/password") {
            setBody(ChangePasswordRequest(old, new))
        }.body<ApiResponse<Unit>>().let { if (it.code != 200) throw IllegalStateException(it.message) }
    }

    suspend fun avatar(bytes: ByteArray, mime: String): User {
        val part = MultiPartFormDataContent(formData {
            append("file", bytes, Headers.build {
                append(HttpHeaders.ContentType, mime)
                // Only image/png gets the png extension. Any other type, such as image/webp, is
                // named avatar.jpg while keeping its own Content-Type header.
                append(HttpHeaders.ContentDisposition, "filename=avatar.${if (mime == "image/png") "png" else "jpg"}")
            })
        })
        return httpClient.put("$base/api/v1/user/avatar") {
            setBody(part)
        }.body<ApiResponse<User>>().required()
    }

    suspend fun searchUsers(keyword: String): ApiResponse<List<User>> =
        httpClient.get("$base/api/v1/user/search") { parameter("keyword", keyword) }.body()

    suspend fun getUserDetail(id: Long): ApiResponse<User> =
        httpClient.get("$base/api/v1/user/$id").body()

    // --- Friends ---
    suspend fun getFriendList(): ApiResponse<List<User>> =
        httpClient.get("$base/api/v1/friend/list").body()

    suspend fun sendFriendRequest(userId: Long): ApiResponse<Unit> =
        httpClient.post("$base/api/v1/friend/request/$userId").body()

    suspend fun getPendingRequests(): ApiResponse<List<User>> =
        httpClient.get("$base/api/v1/friend/requests").body()

    /**
     * This takes the id of the friend request, not the user id that sendFriendRequest and
     * deleteFriend take.
     */
    suspend fun acceptFriendRequest(requestId: Long): ApiResponse<Unit> =
        httpClient.put("$base/api/v1/friend/request/$requestId/accept").body()

    suspend fun deleteFriend(userId: Long): ApiResponse<Unit> =
        httpClient.delete("$base/api/v1/friend/$userId").body()
}
