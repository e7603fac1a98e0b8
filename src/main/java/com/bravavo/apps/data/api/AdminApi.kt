/*
 * Wraps the backend's admin endpoints in suspend functions over a shared Ktor client. Each call
 * builds a URL under the admin prefix and sends the request. Reads decode an ApiResponse envelope
 * and pass it to required. Writes such as update, disabled, hidden and delete ignore the response
 * body.
 */
package com.bravavo.apps.data.api

import com.bravavo.apps.data.model.AdminArticle
import com.bravavo.apps.data.model.AdminAudit
import com.bravavo.apps.data.model.AdminComment
import com.bravavo.apps.data.model.AdminMessage
import com.bravavo.apps.data.model.AdminUser
import com.bravavo.apps.data.model.ApiResponse
import com.bravavo.apps.data.model.PageVO
import com.bravavo.apps.data.model.required
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLPathPart

class AdminApi{
    /**
     * Both this and base are getters, so each call reads ApiClient's current client and URL rather
     * than values captured when AdminApi was created.
     */
    private val client get() = ApiClient.httpClient
    private val base get() = ApiClient.baseUrl+"/api/v1/admin"
    suspend fun articles(): List<AdminArticle> = required(client.get("$base/articles").body<ApiResponse<List<AdminArticle>>>())
    /**
     * The slug is path-encoded so that a slash or space in it stays inside one path segment.
     */
    suspend fun article(slug:String): AdminArticle = required(client.get("$base/articles/${slug.encodeURLPathPart()}").body<ApiResponse<AdminArticle>>())
    suspend fun save(a:AdminArticle): AdminArticle = required(client.put("$base/articles/${a.slug.encodeURLPathPart()}"){setBody(a)}.body<ApiResponse<AdminArticle>>())
    suspend fun uploadArticleImage(bytes:ByteArray,mime:String): String {
        // The part is named "file". Its filename comes from mime: "image/png" gives image.png, and
        // any other type gives image.jpg.
        val response=client.post("$base/article-images"){setBody(MultiPartFormDataContent(formData{append("file",bytes,Headers.build{append(HttpHeaders.ContentType,mime);append(HttpHeaders.ContentDisposition,"filename=image.${if(mime=="image/png")"png" else "jpg"}")}) }))}
        // getValue throws NoSuchElementException if the returned map has no "url" key.
        return required(response.body<ApiResponse<Map<String,String>>>()).getValue("url")
    }
    /**
     * The article's version goes along as a query parameter next to the slug in the path.
     */
    suspend fun deleteArticle(a:AdminArticle){client.delete("$base/articles/${a.slug.encodeURLPathPart()}"){parameter("version",a.version)}}
    suspend fun users(q:String,page:Int): PageVO<AdminUser> = required(client.get("$base/users"){parameter("q",q);parameter("page",page)}.body<ApiResponse<PageVO<AdminUser>>>())
    /**
     * A null bio is sent as an empty string.
     */
    suspend fun update(u:AdminUser){client.put("$base/users/${u.id}"){setBody(mapOf("nickname" to u.nickname,"bio" to (u.bio ?: "")))}}
    /**
     * Sends the opposite of the flag held in u: a user with disabled=false sends {"disabled":
     * true}.
     */
    suspend fun disabled(u:AdminUser){client.put("$base/users/${u.id}/status"){setBody(mapOf("disabled" to !u.disabled))}}
    suspend fun comments(q:String,slug:String,page:Int): PageVO<AdminComment> = required(client.get("$base/comments"){parameter("q",q);parameter("slug",slug);parameter("page",page)}.body<ApiResponse<PageVO<AdminComment>>>())
    suspend fun hidden(c:AdminComment){client.put("$base/comments/${c.id}/status"){setBody(mapOf("hidden" to !c.hidden))}}
    /**
     * Filters with blank values are dropped. For example, {"q":"", "email":"x"} sends only email
     * and page.
     */
    suspend fun messages(filters:Map<String,String>,page:Int): PageVO<AdminMessage> = required(client.get("$base/messages"){filters.filterValues{it.isNotBlank()}.forEach{(k,v)->parameter(k,v)};parameter("page",page)}.body<ApiResponse<PageVO<AdminMessage>>>())
    suspend fun audit(page:Int): PageVO<AdminAudit> = required(client.get("$base/audit"){parameter("page",page)}.body<ApiResponse<PageVO<AdminAudit>>>())
    /**
     * If type is not one of the four listed collections, require throws IllegalArgumentException
     * before any request is sent.
     */
    suspend fun delete(type:String,id:Long){require(type in listOf("users","comments","messages","audit"));client.delete("$base/$type/$id")}
}
