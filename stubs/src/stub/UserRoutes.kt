package stub

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

const val FIVE_MB = 5 * 1024 * 1024

/** /api/v1/user/... and /api/v1/friend/... */
fun Route.userRoutes(app: StubServer) {
    val store = app.store
    route("/api/v1/user") {
        get("/profile") {
            call.ok(store.tx { userDto(liveUser(call.uid), call.uid) })
        }
        put("/profile") {
            val b = call.body<ProfileBody>()
            val nickname = b.nickname?.let { nicknameOrFail(it) }
            val bio = b.bio?.let { bioOrFail(it) }
            val birth = b.birthDate?.takeIf { it.isNotBlank() }?.let { birthDateOrFail(it) }
            val phone = if (b.phoneCountryCode == null && b.phoneNumber == null) null else {
                val country = b.phoneCountryCode.orEmpty().trim(); val number = b.phoneNumber.orEmpty().trim()
                if (!validPhone(country, number, required = false)) fail(400, "请检查国码和电话号码（总长度不超过15位）")
                country to number
            }
            val dto = store.tx {
                val u = liveUser(call.uid)
                nickname?.let { u.nickname = it }
                bio?.let { u.bio = it.ifEmpty { null } }
                if (b.birthDate != null) u.birthDate = birth
                phone?.let { (c, n) -> u.phoneCountryCode = c.ifEmpty { null }; u.phoneNumber = n.ifEmpty { null } }
                userDto(u, u.id)
            }
            call.ok(dto)
        }
        put("/password") {
            val b = call.body<ChangePasswordBody>()
            store.tx {
                val u = liveUser(call.uid)
                if (!checkPassword(u, b.oldPassword)) fail(400, "原密码错误")
                newPasswordOrFail(b.newPassword)
                u.passwordHash = hashPassword(b.newPassword)
                revokeAll(u.id)
            }
            app.hub.closeUser(call.uid)
            call.okEmpty()
        }
        put("/avatar") {
            val file = call.receiveFile("file", FIVE_MB)
            if (file.contentType !in setOf("image/png", "image/jpeg")) fail(400, "头像只支持 PNG 或 JPEG 图片")
            if (file.bytes.isEmpty()) fail(400, "图片内容为空")
            val dto = store.tx {
                val u = liveUser(call.uid)
                u.avatarUrl = "/files/" + saveFile(file)
                userDto(u, u.id)
            }
            call.ok(dto)
        }
        get("/search") {
            val keyword = call.query("keyword")?.trim().orEmpty()
            val list = if (keyword.isEmpty()) emptyList() else store.tx {
                users.values.filter { it.active && it.id != call.uid && (it.nickname.contains(keyword, true) || it.email.contains(keyword, true)) }
                    .take(50).map { userDto(it, call.uid) }
            }
            call.ok(list)
        }
        get("/{id}") {
            val id = call.pathLong("id")
            call.ok(store.tx { userDto(liveUser(id), call.uid) })
        }
    }

    route("/api/v1/friend") {
        get("/list") {
            call.ok(store.tx { friendIds(call.uid).mapNotNull { users[it] }.filter { !it.deleted }.sortedBy { it.nickname }.map { userDto(it, call.uid) } })
        }
        post("/request/{userId}") {
            val target = call.pathLong("userId")
            store.tx {
                val me = call.uid
                if (target == me) fail(400, "不能添加自己为好友")
                val other = users[target]?.takeIf { it.active } ?: fail(404, "用户不存在")
                if (friends(me, other.id)) fail(400, "你们已经是好友了")
                if (friendReqs.values.any { it.fromId == me && it.toId == other.id }) fail(400, "已发送过好友申请，请等待对方处理")
                val reverse = friendReqs.values.firstOrNull { it.fromId == other.id && it.toId == me }
                if (reverse != null) {
                    // The other side asked first: asking back makes the two friends.
                    friendReqs.remove(reverse.id)
                    friendships += pair(me, other.id)
                } else {
                    val id = next("friendReq")
                    friendReqs[id] = FriendReq(id, me, other.id, now())
                }
            }
            call.okEmpty()
        }
        get("/requests") {
            call.ok(store.tx {
                friendReqs.values.filter { it.toId == call.uid }.reversed()
                    .mapNotNull { r -> users[r.fromId]?.takeIf { it.active }?.let { userDto(it, call.uid, r.id) } }
            })
        }
        put("/request/{requestId}/accept") {
            val id = call.pathLong("requestId")
            store.tx {
                val r = friendReqs[id]?.takeIf { it.toId == call.uid } ?: fail(404, "好友申请不存在")
                friendReqs.remove(id)
                if (users[r.fromId]?.active != true) fail(404, "用户不存在")
                friendships += pair(r.fromId, r.toId)
            }
            call.okEmpty()
        }
        delete("/{userId}") {
            val other = call.pathLong("userId")
            store.tx {
                if (!friendships.remove(pair(call.uid, other))) fail(404, "对方不是你的好友")
                friendReqs.values.removeIf { (it.fromId == call.uid && it.toId == other) || (it.fromId == other && it.toId == call.uid) }
            }
            call.okEmpty()
        }
    }
}

/** Keeps an uploaded file in memory and answers its key (served at /files/{key}). */
fun Store.saveFile(file: Upload): String {
    val ext = when (file.contentType) { "image/png" -> "png"; "image/gif" -> "gif"; "image/webp" -> "webp"; else -> "jpg" }
    val key = java.util.UUID.randomUUID().toString() + "." + ext
    files[key] = FileRec(file.bytes, file.contentType)
    return key
}
