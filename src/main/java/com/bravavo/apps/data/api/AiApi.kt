/*
 * Wraps the AI conversation endpoints under the configured API base URL as suspend calls over a
 * shared Ktor HttpClient. Most calls decode an ApiResponse envelope and pass it through
 * required(), while delete and stop discard the response. stream posts to the stream or regenerate
 * endpoint and hands each line of the event-stream body to an SseParser built around the caller's
 * event function.
 */
package com.bravavo.apps.data.api

import com.bravavo.apps.data.model.AiConfig
import com.bravavo.apps.data.model.AiConversation
import com.bravavo.apps.data.model.AiDetail
import com.bravavo.apps.data.model.AiMessage
import com.bravavo.apps.data.model.ApiResponse
import com.bravavo.apps.data.model.ContentRequest
import com.bravavo.apps.data.model.required
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.accept
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.utils.io.readUTF8Line

class AiApi {
    /**
     * Both are getters read on every access, so each request uses whatever client and base URL
     * ApiClient holds at that moment.
     */
    private val client: HttpClient get() = ApiClient.httpClient
    private val base get() = "${ApiClient.baseUrl}/api/v1/ai"

    suspend fun config(): AiConfig = client.get("$base/config").body<ApiResponse<AiConfig>>().required()
    suspend fun list(page: Int = 0): List<AiConversation> = client.get("$base/conversations") { parameter("page", page) }.body<ApiResponse<List<AiConversation>>>().required()
    suspend fun create(): AiConversation = client.post("$base/conversations").body<ApiResponse<AiConversation>>().required()
    suspend fun detail(id: Long): AiDetail = client.get("$base/conversations/$id").body<ApiResponse<AiDetail>>().required()
    suspend fun delete(id: Long) { client.delete("$base/conversations/$id") }
    suspend fun stop(id: Long) { client.post("$base/conversations/$id/stop") }
    suspend fun feedback(id: Long, value: Int): AiMessage = client.put("$base/messages/$id/feedback") { setBody(mapOf("feedback" to value)) }.body<ApiResponse<AiMessage>>().required()
    suspend fun usage(id: Long): AiUsage = client.get("$base/conversations/$id/usage").body<ApiResponse<AiUsage>>().required()

    suspend fun stream(id: Long, content: String?, thinking: Boolean = true, event: (String, String) -> Unit) {
        // A null content selects regenerate and sends no body; any other value, an empty string
        // included, goes to stream as a ContentRequest.
        val endpoint = if (content == null) "regenerate" else "stream"
        client.preparePost("$base/conversations/$id/$endpoint") {
            accept(ContentType.Text.EventStream)
            parameter("thinking", thinking)
            content?.let { setBody(ContentRequest(it)) }
            // 390,000 ms is 6.5 minutes, applied both to the whole request and to any gap between
            // socket reads.
            timeout { requestTimeoutMillis = 390_000; socketTimeoutMillis = 390_000 }
        }.execute { response ->
            val parser = SseParser(event)
            val channel = response.bodyAsChannel()
            // readUTF8Line returns null once the channel is closed, which ends the loop; each line
            // reaches the parser as soon as it is read.
            while (true) {
                val line = channel.readUTF8Line() ?: break
                parser.line(line)
            }
            // A trailing blank line is fed once the stream ends
            parser.line("")
        }
    }
}
