/*
 * Gives a Ktor stub server its shared wire layer, so that every reply is the same JSON envelope of
 * code, message and data, written as UTF-8 JSON with the HTTP status matching the code. Handlers
 * call fail to throw ApiError, and a caught error becomes a null-data envelope through error.
 * Incoming bodies go through bodyBytes, which refuses a declared Content-Length or an actual read
 * over the limit by reading at most one byte past it. On that path, body decodes JSON (a blank
 * body counts as an empty object), and receiveFile scans the raw multipart bytes by boundary for
 * one named field. pageOf slices a full list into a zero-based page, timestamps use a local
 * second-precision pattern, and the data classes fix the JSON shapes with defaults on request
 * bodies.
 */
package stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respondText
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// ---- envelope, errors, helpers ----

@Serializable data class Envelope<T>(val code: Int = 200, val message: String = "ok", val data: T? = null)

/** Thrown anywhere in a handler; answered as `{"code":status,"message":message,"data":null}`. */
class ApiError(val status: Int, override val message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

val StubJson = Json { encodeDefaults = true; ignoreUnknownKeys = true; explicitNulls = true }

private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
fun now(): String = LocalDateTime.now().format(TIME)
fun fmt(t: LocalDateTime): String = t.format(TIME)

val JsonUtf8 = ContentType.Application.Json.withCharset(Charsets.UTF_8)

suspend fun ApplicationCall.respondEnvelope(status: Int, text: String) =
    respondText(text, JsonUtf8, HttpStatusCode.fromValue(status))

suspend fun <T> ApplicationCall.ok(serializer: KSerializer<T>, data: T) =
    respondEnvelope(200, StubJson.encodeToString(Envelope.serializer(serializer), Envelope(200, "ok", data)))

suspend inline fun <reified T> ApplicationCall.ok(data: T) = ok(serializer<T>(), data)

suspend fun ApplicationCall.okEmpty() = respondEnvelope(200, """{"code":200,"message":"ok","data":null}""")

suspend fun ApplicationCall.error(status: Int, message: String) =
    respondEnvelope(status, StubJson.encodeToString(Envelope.serializer(serializer<String>()), Envelope(status, message, null)))

/** Reads the whole request body, refusing more than [limit] bytes. */
suspend fun ApplicationCall.bodyBytes(limit: Long = 4L shl 20): ByteArray {
    val declared = request.headers[HttpHeaders.ContentLength]?.toLongOrNull()
    if (declared != null && declared > limit) fail(413, "请求内容过大")
    val bytes = receiveChannel().readRemaining(limit + 1).readByteArray()
    if (bytes.size > limit) fail(413, "请求内容过大")
    return bytes
}

suspend inline fun <reified T> ApplicationCall.body(): T {
    val text = bodyBytes().toString(Charsets.UTF_8)
    return try { StubJson.decodeFromString(serializer<T>(), text.ifBlank { "{}" }) } catch (e: SerializationException) { fail(400, "请求格式错误") } catch (e: IllegalArgumentException) { fail(400, "请求格式错误") }
}

fun ApplicationCall.pathLong(name: String): Long = parameters[name]?.toLongOrNull() ?: fail(404, "资源不存在")
fun ApplicationCall.query(name: String): String? = request.queryParameters[name]?.takeIf { it.isNotBlank() }
fun ApplicationCall.pageParam(): Int = query("page")?.toIntOrNull()?.coerceAtLeast(0) ?: 0

fun <T> pageOf(all: List<T>, page: Int, size: Int): PageDto<T> {
    val total = all.size
    val records = all.drop(page.toLong().times(size).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(size)
    return PageDto(records, total.toLong(), page, size, (total + size - 1) / size)
}

// ---- multipart (form-data) ----

class Upload(val bytes: ByteArray, val contentType: String)

/** Reads the form-data part named [field] of a multipart request body, up to [limit] bytes of file. */
suspend fun ApplicationCall.receiveFile(field: String, limit: Int): Upload {
    val type = request.headers[HttpHeaders.ContentType] ?: fail(400, "请使用 multipart/form-data 上传文件")
    if (!type.startsWith("multipart/", true)) fail(400, "请使用 multipart/form-data 上传文件")
    val boundary = Regex("boundary=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(type)?.groupValues?.get(1) ?: fail(400, "上传格式错误")
    val body = try { bodyBytes(limit + 64 * 1024L) } catch (e: ApiError) { fail(400, "文件不能超过${limit / (1024 * 1024)}MB") }
    val delimiter = "--$boundary".toByteArray()
    var pos = indexOf(body, delimiter, 0)
    while (pos >= 0) {
        var start = pos + delimiter.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        if (start + 1 < body.size && body[start] == '\r'.code.toByte()) start += 2 else if (start < body.size && body[start] == '\n'.code.toByte()) start += 1
        val next = indexOf(body, delimiter, start)
        if (next < 0) break
        var end = next
        if (end >= 1 && body[end - 1] == '\n'.code.toByte()) end--
        if (end >= 1 && body[end - 1] == '\r'.code.toByte()) end--
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start).let { if (it in start until end) it to 4 else indexOf(body, "\n\n".toByteArray(), start) to 2 }
        if (headEnd.first in start until end) {
            val headers = String(body, start, headEnd.first - start, Charsets.UTF_8).lines()
            val disposition = headers.filter { it.startsWith("content-disposition:", true) }.joinToString(";")
            val name = Regex("(?:^|[;:])\\s*name=\"?([^\";]*)\"?", RegexOption.IGNORE_CASE).find(disposition)?.groupValues?.get(1)
            if (name == field) {
                val partType = headers.firstOrNull { it.startsWith("content-type:", true) }?.substringAfter(':')?.trim()?.substringBefore(';')?.lowercase() ?: ""
                val bytes = body.copyOfRange(headEnd.first + headEnd.second, end)
                if (bytes.size > limit) fail(400, "文件不能超过${limit / (1024 * 1024)}MB")
                return Upload(bytes, partType)
            }
        }
        pos = next
    }
    fail(400, "缺少上传文件（字段 $field）")
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

// ---- wire shapes (as the app reads and sends them) ----

@Serializable data class UserDto(
    val id: Long, val email: String, val nickname: String, val avatarUrl: String?, val bio: String?, val createdAt: String,
    val isFriend: Boolean = false, val requestId: Long? = null, val role: String = "USER", val disabled: Boolean = false,
    val birthDate: String? = null, val age: Int? = null, val phoneCountryCode: String? = null, val phoneNumber: String? = null,
)
@Serializable data class LoginDto(val accessToken: String, val refreshToken: String, val user: UserDto)
@Serializable data class ResetGrantDto(val resetToken: String)
@Serializable data class ClientStatusDto(val maintenance: Boolean, val version: String, val notes: String)
@Serializable data class IdDto(val id: Long)
@Serializable data class FeedbackEntryDto(val id: Long, val userId: Long?, val content: String, val diagnostics: String?, val createdAt: String)
@Serializable data class ChatSessionDto(
    val friendId: Long, val friendNickname: String, val friendAvatarUrl: String?, val lastMessage: String,
    val lastMessageType: String, val lastMessageTime: String, val unreadCount: Int,
)
@Serializable data class MessageDto(
    val id: Long, val senderId: Long, val senderNickname: String, val senderAvatarUrl: String?, val receiverId: Long,
    val content: String, val contentType: String, val createdAt: String,
)
@Serializable data class PageDto<T>(val records: List<T>, val total: Long, val page: Int, val size: Int, val totalPages: Int)
@Serializable data class FileDto(val objectKey: String, val url: String)
@Serializable data class UrlDto(val url: String)
@Serializable data class BlogArticleDto(
    val slug: String, val title: String, val summary: String, val category: String, val publishedAt: String,
    val author: String, val content: String?, val readingMinutes: Int,
)
@Serializable data class BlogCommentDto(
    val id: Long, val articleSlug: String, val userId: Long, val userNickname: String, val userAvatarUrl: String?,
    val parentId: Long?, val content: String, val replies: List<BlogCommentDto>, val createdAt: String,
)
@Serializable data class AiConfigDto(val enabled: Boolean, val model: String)
@Serializable data class AiConversationDto(val id: Long, val title: String, val model: String, val updatedAt: String)
@Serializable data class AiMessageDto(
    val id: Long, val conversationId: Long, val role: String, val content: String, val status: String,
    val createdAt: String, val reasoning: String?, val feedback: Int,
)
@Serializable data class AiDetailDto(val conversation: AiConversationDto, val messages: List<AiMessageDto>)
@Serializable data class AiUsageDto(val remainingTurns: Long, val waiting: Int, val busy: Boolean)
@Serializable data class AiStartDto(val userMessage: AiMessageDto, val assistantMessage: AiMessageDto)
@Serializable data class AiChunkDto(val content: String)
@Serializable data class AiFailureDto(val message: String)
@Serializable data class ArticleDto(
    val slug: String = "", val title: String = "", val summary: String = "", val category: String = "技术",
    val publishedAt: String = "", val author: String = "Sample Studio", val status: String = "draft",
    val content: String? = "", val version: String? = null,
)
@Serializable data class AdminUserDto(val id: Long, val email: String, val nickname: String, val bio: String?, val role: String, val disabled: Boolean, val createdAt: String)
@Serializable data class AdminCommentDto(val id: Long, val articleSlug: String, val userId: Long, val userNickname: String, val parentId: Long?, val content: String, val hidden: Boolean, val createdAt: String)
@Serializable data class AdminMessageDto(
    val id: Long, val senderId: Long, val senderNickname: String, val receiverId: Long, val receiverNickname: String,
    val content: String, val contentType: String, val createdAt: String,
)
@Serializable data class AdminAuditDto(val id: Long, val actorId: Long, val action: String, val target: String, val details: String, val createdAt: String)

// request bodies: every field has a default, so a missing key fails validation with a message
@Serializable data class SendCodeBody(val email: String = "", val purpose: String = "REGISTER")
@Serializable data class RegisterBody(
    val email: String = "", val code: String = "", val nickname: String = "", val password: String = "", val confirmPassword: String = "",
    val birthDate: String = "", val phoneCountryCode: String = "", val phoneNumber: String = "", val bio: String = "",
)
@Serializable data class LoginBody(val email: String = "", val password: String? = null, val code: String? = null)
@Serializable data class VerifyBody(val email: String = "", val code: String = "")
@Serializable data class ResetBody(val resetToken: String = "", val newPassword: String = "", val confirmPassword: String = "")
@Serializable data class RefreshBody(val refreshToken: String = "")
@Serializable data class PasswordBody(val password: String = "")
@Serializable data class ChangePasswordBody(val oldPassword: String = "", val newPassword: String = "")
@Serializable data class ProfileBody(val nickname: String? = null, val bio: String? = null, val birthDate: String? = null, val phoneCountryCode: String? = null, val phoneNumber: String? = null)
@Serializable data class FeedbackBody(val content: String = "", val diagnostics: String? = null)
@Serializable data class SendMessageBody(val receiverId: Long = 0, val content: String = "", val contentType: String = "TEXT")
@Serializable data class CommentBody(val content: String = "", val parentId: Long? = null)
@Serializable data class ContentBody(val content: String = "")
@Serializable data class FeedbackValueBody(val feedback: Int = 0)
@Serializable data class AdminUserBody(val nickname: String? = null, val bio: String? = null)
@Serializable data class DisabledBody(val disabled: Boolean = false)
@Serializable data class HiddenBody(val hidden: Boolean = false)
