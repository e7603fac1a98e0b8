package stub

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.time.LocalDate
import java.time.LocalDateTime

private val SLUG = Regex("^[a-z0-9]+(-[a-z0-9]+)*$")

/** /api/v1/admin/... (SUPER_ADMIN only); every change, and every message search, is audited. */
fun Route.adminRoutes(app: StubServer) {
    val store = app.store
    route("/api/v1/admin") {
        get("/articles") {
            call.ok(store.tx { requireAdmin(call.uid); articles.values.sortedByDescending { it.savedSeq }.map { adminArticle(it) } })
        }
        get("/articles/{slug}") {
            call.ok(store.tx { requireAdmin(call.uid); adminArticle(articles[call.parameters["slug"]] ?: fail(404, "文章不存在")) })
        }
        put("/articles/{slug}") {
            store.tx { requireAdmin(call.uid) }
            val slug = call.parameters["slug"].orEmpty()
            val b = call.body<ArticleDto>()
            if (!SLUG.matches(slug) || slug.length > 100) fail(400, "文章地址只能由小写字母、数字和连字符组成")
            if (b.slug.isNotEmpty() && b.slug != slug) fail(400, "文章地址与请求路径不一致")
            val title = b.title.trim()
            if (title.isEmpty() || title.length > 200) fail(400, "标题不能为空，且不能超过200个字符")
            if (b.status !in setOf("draft", "published")) fail(400, "文章状态只能是 draft 或 published")
            val content = b.content.orEmpty()
            if (content.length > 200_000) fail(400, "正文不能超过200000个字符")
            if (b.summary.length > 1000) fail(400, "摘要不能超过1000个字符")
            val givenDate = b.publishedAt.trim()
            if (givenDate.isNotEmpty() && runCatching { LocalDateTime.parse(givenDate) }.isFailure && runCatching { LocalDate.parse(givenDate) }.isFailure)
                fail(400, "发布时间格式应为 YYYY-MM-DDTHH:mm:ss")
            val saved = store.tx {
                val old = articles[slug]
                if (old == null && b.version != null) fail(409, "文章已被删除或不存在，请刷新后再保存")
                if (old != null && b.version != old.version) fail(409, "文章已被其他人修改，请刷新后再保存")
                val publishedAt = givenDate.ifEmpty { if (b.status == "published") old?.a?.publishedAt?.ifEmpty { null } ?: now() else "" }
                val a = ArticleDto(slug, title, b.summary.trim(), b.category.trim().ifEmpty { "技术" }, publishedAt, b.author.trim().ifEmpty { "Sample Studio" }, b.status, content, null)
                val version = "v" + next("articleVersion")
                val rec = old?.also { it.a = a; it.version = version; it.savedSeq = next("articleSave") } ?: ArticleRec(slug, a, version, next("articleSave")).also { articles[slug] = it }
                audit(call.uid, if (old == null) "article.create" else "article.update", "article:$slug", "status=${b.status} version=$version title=$title")
                adminArticle(rec)
            }
            call.ok(saved)
        }
        delete("/articles/{slug}") {
            val slug = call.parameters["slug"].orEmpty()
            val version = call.query("version")
            store.tx {
                requireAdmin(call.uid)
                val old = articles[slug] ?: fail(404, "文章不存在")
                if (version != old.version) fail(409, "文章已被其他人修改，请刷新后再删除")
                articles.remove(slug)
                val removed = comments.values.count { it.slug == slug }
                comments.values.removeIf { it.slug == slug }
                audit(call.uid, "article.delete", "article:$slug", "version=$version title=${old.a.title} comments=$removed")
            }
            call.okEmpty()
        }
        post("/article-images") {
            store.tx { requireAdmin(call.uid) }
            val file = call.receiveFile("file", FIVE_MB)
            if (!file.contentType.startsWith("image/")) fail(400, "只能上传图片")
            if (file.bytes.isEmpty()) fail(400, "图片内容为空")
            val name = java.util.UUID.randomUUID().toString().lowercase() + if (file.contentType == "image/png") ".png" else ".jpg"
            store.tx {
                files["blog/$name"] = FileRec(file.bytes, if (file.contentType == "image/png") "image/png" else file.contentType)
                audit(call.uid, "article.image", "image:$name", "type=${file.contentType} bytes=${file.bytes.size}")
            }
            call.ok(UrlDto("/api/v1/blog/images/$name"))
        }

        get("/users") {
            val q = call.query("q")?.trim()
            val page = call.pageParam()
            call.ok(store.tx {
                requireAdmin(call.uid)
                val list = users.values.filter { !it.deleted && (q == null || it.email.contains(q, true) || it.nickname.contains(q, true)) }
                val p = pageOf(list, page, 20)
                PageDto(p.records.map { adminUser(it) }, p.total, p.page, p.size, p.totalPages)
            })
        }
        put("/users/{id}") {
            val id = call.pathLong("id")
            store.tx { requireAdmin(call.uid) }
            val b = call.body<AdminUserBody>()
            val nickname = b.nickname?.let { nicknameOrFail(it) }
            val bio = b.bio?.let { bioOrFail(it) }
            call.ok(store.tx {
                val u = liveUser(id)
                nickname?.let { u.nickname = it }
                bio?.let { u.bio = it.ifEmpty { null } }
                audit(call.uid, "user.update", "user:$id", "nickname=${u.nickname} bio=${u.bio.orEmpty().take(100)}")
                adminUser(u)
            })
        }
        put("/users/{id}/status") {
            val id = call.pathLong("id")
            store.tx { requireAdmin(call.uid) }
            val disabled = call.body<DisabledBody>().disabled
            val dto = store.tx {
                val u = liveUser(id)
                if (disabled && (u.role == "SUPER_ADMIN" || u.id == call.uid)) fail(403, "不能停用超级管理员或自己的账号")
                u.disabled = disabled
                audit(call.uid, if (disabled) "user.disable" else "user.enable", "user:$id", "email=${u.email}")
                adminUser(u)
            }
            if (disabled) { app.hub.closeUser(id); app.ai.stopUser(id) }
            call.ok(dto)
        }
        delete("/users/{id}") {
            val id = call.pathLong("id")
            store.tx {
                requireAdmin(call.uid)
                val u = liveUser(id)
                if (u.role == "SUPER_ADMIN" || u.id == call.uid) fail(403, "不能删除超级管理员或自己的账号")
                deleteAccount(u)
                audit(call.uid, "user.delete", "user:$id", "email=${u.email} nickname=${u.nickname}")
            }
            app.hub.closeUser(id)
            app.ai.stopUser(id)
            call.okEmpty()
        }

        get("/comments") {
            val q = call.query("q")?.trim()
            val slug = call.query("slug")?.trim()
            val page = call.pageParam()
            call.ok(store.tx {
                requireAdmin(call.uid)
                val list = comments.values.reversed().filter { (q == null || it.content.contains(q, true)) && (slug == null || it.slug == slug) }
                val p = pageOf(list, page, 20)
                PageDto(p.records.map { AdminCommentDto(it.id, it.slug, it.userId, nameOf(it.userId), it.parentId, it.content, it.hidden, it.createdAt) }, p.total, p.page, p.size, p.totalPages)
            })
        }
        put("/comments/{id}/status") {
            val id = call.pathLong("id")
            store.tx { requireAdmin(call.uid) }
            val hidden = call.body<HiddenBody>().hidden
            store.tx {
                val c = comments[id] ?: fail(404, "评论不存在")
                c.hidden = hidden
                audit(call.uid, if (hidden) "comment.hide" else "comment.show", "comment:$id", "article=${c.slug}")
            }
            call.okEmpty()
        }
        delete("/comments/{id}") {
            val id = call.pathLong("id")
            store.tx {
                requireAdmin(call.uid)
                val c = comments[id] ?: fail(404, "评论不存在")
                // The comment goes with the replies under it.
                val gone = HashSet<Long>().apply { add(c.id) }
                var grew = true
                while (grew) grew = gone.addAll(comments.values.filter { it.parentId in gone }.map { it.id })
                comments.keys.removeAll(gone)
                audit(call.uid, "comment.delete", "comment:$id", "article=${c.slug} removed=${gone.size} content=${c.content.take(100)}")
            }
            call.okEmpty()
        }

        get("/messages") {
            val q = call.query("q")?.trim()
            val userId = call.query("userId")?.let { it.toLongOrNull() ?: fail(400, "用户ID必须是数字") }
            val peerId = call.query("peerId")?.let { it.toLongOrNull() ?: fail(400, "对方ID必须是数字") }
            val from = call.query("from")?.let { parseTime(it, endOfDay = false) }
            val to = call.query("to")?.let { parseTime(it, endOfDay = true) }
            val page = call.pageParam()
            call.ok(store.tx {
                requireAdmin(call.uid)
                val list = messages.values.reversed().filter { m ->
                    val at = LocalDateTime.parse(m.createdAt)
                    (q == null || m.content.contains(q, true)) &&
                        (userId == null || m.senderId == userId || m.receiverId == userId) &&
                        (peerId == null || m.senderId == peerId || m.receiverId == peerId) &&
                        (from == null || !at.isBefore(from)) && (to == null || !at.isAfter(to))
                }
                audit(call.uid, "message.search", "messages", "q=${q.orEmpty()} userId=${userId ?: ""} peerId=${peerId ?: ""} from=${from?.let { fmt(it) } ?: ""} to=${to?.let { fmt(it) } ?: ""} page=$page results=${list.size}")
                val p = pageOf(list, page, 20)
                PageDto(p.records.map { AdminMessageDto(it.id, it.senderId, nameOf(it.senderId), it.receiverId, nameOf(it.receiverId), it.content, it.contentType, it.createdAt) }, p.total, p.page, p.size, p.totalPages)
            })
        }
        delete("/messages/{id}") {
            val id = call.pathLong("id")
            store.tx {
                requireAdmin(call.uid)
                val m = messages.remove(id) ?: fail(404, "消息不存在")
                audit(call.uid, "message.delete", "message:$id", "sender=${m.senderId} receiver=${m.receiverId}")
            }
            call.okEmpty()
        }

        get("/audit") {
            val page = call.pageParam()
            call.ok(store.tx {
                requireAdmin(call.uid)
                val p = pageOf(audits.values.reversed(), page, 20)
                PageDto(p.records.map { AdminAuditDto(it.id, it.actorId, it.action, it.target, it.details, it.createdAt) }, p.total, p.page, p.size, p.totalPages)
            })
        }
        delete("/audit/{id}") {
            val id = call.pathLong("id")
            store.tx {
                requireAdmin(call.uid)
                val a = audits.remove(id) ?: fail(404, "审计记录不存在")
                audit(call.uid, "audit.delete", "audit:$id", "action=${a.action} target=${a.target} actor=${a.actorId} at=${a.createdAt}")
            }
            call.okEmpty()
        }
    }
}

private fun parseTime(value: String, endOfDay: Boolean): LocalDateTime =
    runCatching { LocalDateTime.parse(value.trim()) }.getOrNull()
        ?: runCatching { LocalDate.parse(value.trim()).let { if (endOfDay) it.atTime(23, 59, 59) else it.atStartOfDay() } }.getOrNull()
        ?: fail(400, "时间格式应为 YYYY-MM-DDTHH:mm:ss")

fun Store.adminArticle(r: ArticleRec) = r.a.copy(slug = r.slug, version = r.version)
fun adminUser(u: UserRec) = AdminUserDto(u.id, u.email, u.nickname, u.bio, u.role, u.disabled, u.createdAt)
