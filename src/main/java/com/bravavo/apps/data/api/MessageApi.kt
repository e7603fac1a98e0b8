/*
 * Wraps the chat and message HTTP endpoints as suspend functions on the shared Ktor client from
 * ApiClient. Queries decode an ApiResponse body, while markRead and delete send their request and
 * ignore the response. upload builds a multipart form through the private fileUpload extension,
 * posts it to the generic file endpoint and returns the URL from the unwrapped response.
 */
package com.bravavo.apps.data.api

import com.bravavo.apps.data.model.ApiResponse
import com.bravavo.apps.data.model.ChatSession
import com.bravavo.apps.data.model.FileUploadResponse
import com.bravavo.apps.data.model.Message
import com.bravavo.apps.data.model.PageVO
import com.bravavo.apps.data.model.SendMessageRequest
import com.bravavo.apps.data.model.required
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

class MessageApi {

    /**
     * Custom getters re-read ApiClient on every access, so a replaced client or base URL applies
     * to the next call.
     */
    private val client get() = ApiClient.httpClient
    private val base get() = ApiClient.baseUrl

    suspend fun getChatSessions(): ApiResponse<List<ChatSession>> =
        client.get("$base/api/v1/message/chats").body()

    suspend fun getChatMessages(
        friendId: Long,
        page: Int = 0,
        size: Int = 30,
    ): ApiResponse<PageVO<Message>> =
        client.get("$base/api/v1/message/chat/$friendId") {
            // Paging goes in the query string, e.g. defaults give ?page=0&size=30.
            parameter("page", page)
            parameter("size", size)
        }.body()

    suspend fun sendMessage(request: SendMessageRequest): ApiResponse<Message> =
        client.post("$base/api/v1/message/send") {
            setBody(request)
        }.body()

    suspend fun markRead(friendId: Long, throughId: Long) {
        client.post("$base/api/v1/message/chat/$friendId/read") {
            parameter("throughId", throughId)
        }
    }

    suspend fun delete(id: Long) {
        client.delete("$base/api/v1/message/$id")
    }

    /** 上传聊天图片（复用通用文件上传接口 /api/v1/file/upload），返回图片 URL */
    suspend fun upload(
        bytes: ByteArray,
        mime: String
    ): String {
        val res: ApiResponse<FileUploadResponse> = client.post("$base/api/v1/file/upload") {
            setBody(MultiPartFormDataContent(formData {
                fileUpload(
                            bytes,
                            mime
                        )
            }))
        }.body()
        // The URL is read only from the payload that required() returns.
        return res.required().url
    }

    private fun FormBuilder.fileUpload(
        bytes: ByteArray,
        mime: String
    ) {
        val headers = HeadersBuilder()
        headers.append(HttpHeaders.ContentType, mime)
        // Only "image/png" yields chat.png; any other type, e.g. "image/webp", is named chat.jpg.
        headers.append(HttpHeaders.ContentDisposition, "filename=chat.${if (mime == "image/png") "png" else "jpg"}")
        // The part name "file" and these headers go with the raw bytes.
        append("file", bytes, headers.build())
    }
}
