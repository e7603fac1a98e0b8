/*
 * Wraps the blog endpoints: each call builds a URL from ApiClient's base URL, sends a GET or POST
 * through the shared client, and passes the ApiResponse envelope through required() to get its
 * value.
 */
package com.bravavo.apps.data.api

import com.bravavo.apps.data.model.ApiResponse
import com.bravavo.apps.data.model.BlogArticle
import com.bravavo.apps.data.model.BlogComment
import com.bravavo.apps.data.model.CommentRequest
import com.bravavo.apps.data.model.required
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.encodeURLPathPart

class BlogApi {
    /**
     * These getters re-read ApiClient on every access, so a changed client or base URL takes
     * effect on the next request.
     */
    private val client get() = ApiClient.httpClient
    private val base get() = "${ApiClient.baseUrl}/api/v1/blog/articles"

    /**
     * This uses a sibling path rather than the articles base.
     */
    suspend fun replies(): List<BlogComment> =
        client.get("${ApiClient.baseUrl}/api/v1/blog/replies").body<ApiResponse<List<BlogComment>>>().required()

    suspend fun list(): List<BlogArticle> =
        client.get(base).body<ApiResponse<List<BlogArticle>>>().required()

    /**
     * The slug is path-encoded so reserved characters in it cannot alter the URL structure.
     */
    suspend fun article(slug: String): BlogArticle =
        client.get("$base/${slug.encodeURLPathPart()}").body<ApiResponse<BlogArticle>>().required()

    suspend fun comments(slug: String): List<BlogComment> =
        client.get("$base/${slug.encodeURLPathPart()}/comments").body<ApiResponse<List<BlogComment>>>().required()

    /**
     * The response is never read or unwrapped, so nothing is returned.
     */
    suspend fun comment(slug: String, content: String, parent: Long? = null) {
        client.post("$base/${slug.encodeURLPathPart()}/comments") { setBody(CommentRequest(content, parent)) }
    }
}
