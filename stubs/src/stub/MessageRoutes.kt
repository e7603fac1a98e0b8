/*
 * Serves one-to-one chat between friends and chat image uploads from the in-memory Store. The chat
 * list joins everyone the caller has messaged with their friends, ordered by newest last message
 * id, with unread counts. A message is stored inside store.tx only for an active friend, then its
 * JSON is pushed to both users through app.hub once the lock is released. Uploaded images are kept
 * under a key and served at /files/{key}.
 */
package stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

private val CHAT_IMAGE_TYPES = setOf("image/png", "image/jpeg", "image/gif", "image/webp")

/** /api/v1/message/..., /api/v1/file/upload and the served files under /files/. */
fun Route.messageRoutes(app: StubServer) {
    val store = app.store
    route("/api/v1/message") {
        get("/chats") {
            val list = store.tx {
                val me = call.uid
                val last = HashMap<Long, MsgRec>()
                val unread = HashMap<Long, Int>()
                for (m in messages.values) {
                    val peer = when (me) { m.senderId -> m.receiverId; m.receiverId -> m.senderId; else -> continue }
                    last[peer] = m
                    if (m.receiverId == me && !m.read) unread[peer] = (unread[peer] ?: 0) + 1
                }
                val peers = (last.keys + friendIds(me)).distinct().mapNotNull { users[it] }
                peers.sortedWith(compareByDescending<UserRec> { last[it.id]?.id ?: 0L }.thenBy { it.nickname }).map { u ->
                    val m = last[u.id]
                    ChatSessionDto(u.id, u.nickname, u.avatarUrl, m?.content ?: "", m?.contentType ?: "TEXT", m?.createdAt ?: "", unread[u.id] ?: 0)
                }
            }
            call.ok(list)
        }
        get("/chat/{friendId}") {
            val peer = call.pathLong("friendId")
            val page = call.pageParam()
            val size = call.query("size")?.toIntOrNull()?.coerceIn(1, 100) ?: 30
            val result = store.tx {
                if (users[peer] == null) fail(404, "用户不存在")
                val me = call.uid
                val all = messages.values.filter { (it.senderId == me && it.receiverId == peer) || (it.senderId == peer && it.receiverId == me) }.reversed()
                val p = pageOf(all, page, size)
                PageDto(p.records.map { messageDto(it) }, p.total, p.page, p.size, p.totalPages)
            }
            call.ok(result)
        }
        post("/send") {
            val b = call.body<SendMessageBody>()
            val content = b.content
            if (b.contentType !in setOf("TEXT", "IMAGE")) fail(400, "消息类型无效")
            if (content.isBlank()) fail(400, "消息内容不能为空")
            if (content.length > 2000) fail(400, "消息不能超过2000个字符")
            if (b.contentType == "IMAGE" && !(content.startsWith("/files/") || content.startsWith("http://") || content.startsWith("https://"))) fail(400, "图片地址无效")
            val dto = store.tx {
                val me = call.uid
                val peer = users[b.receiverId]?.takeIf { it.active } ?: fail(404, "用户不存在")
                if (peer.id == me) fail(400, "不能给自己发消息")
                if (!friends(me, peer.id)) fail(403, "对方不是你的好友，无法发送消息")
                val m = MsgRec(next("message"), me, peer.id, content, b.contentType, now())
                messages[m.id] = m
                messageDto(m)
            }
            app.hub.push(listOf(dto.senderId, dto.receiverId).distinct(), StubJson.encodeToString(MessageDto.serializer(), dto))
            call.ok(dto)
        }
        post("/chat/{friendId}/read") {
            val peer = call.pathLong("friendId")
            val through = call.query("throughId")?.toLongOrNull() ?: Long.MAX_VALUE
            store.tx { messages.values.forEach { if (it.senderId == peer && it.receiverId == call.uid && it.id <= through) it.read = true } }
            call.okEmpty()
        }
        delete("/{id}") {
            val id = call.pathLong("id")
            store.tx {
                val m = messages[id]?.takeIf { it.senderId == call.uid || it.receiverId == call.uid } ?: fail(404, "消息不存在")
                if (m.senderId != call.uid) fail(403, "只能删除自己发送的消息")
                messages.remove(id)
            }
            call.okEmpty()
        }
    }

    post("/api/v1/file/upload") {
        val file = call.receiveFile("file", FIVE_MB)
        if (file.contentType !in CHAT_IMAGE_TYPES) fail(400, "只支持 PNG、JPEG、GIF 或 WebP 图片")
        if (file.bytes.isEmpty()) fail(400, "图片内容为空")
        val key = store.tx { saveFile(file) }
        call.ok(FileDto(key, "/files/$key"))
    }

    get("/files/{key}") {
        val f = store.tx { files[call.parameters["key"]] } ?: fail(404, "文件不存在")
        call.respondBytes(f.bytes, ContentType.parse(f.contentType), HttpStatusCode.OK)
    }
}

fun Store.messageDto(m: MsgRec): MessageDto {
    val s = users[m.senderId]
    return MessageDto(m.id, m.senderId, s?.nickname ?: "已删除用户", s?.avatarUrl, m.receiverId, m.content, m.contentType, m.createdAt)
}
