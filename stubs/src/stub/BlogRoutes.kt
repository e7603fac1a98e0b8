/*
 * Serves published blog articles, their comment trees, replies to the caller's comments and stored
 * article images from the in-memory Store, and answers 404 for drafts. Comments are nested by
 * parentId, and only visible comments are grouped, so a hidden comment also hides every reply
 * beneath it.
 */
package stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/** About 400 characters a minute, at least one minute. */
fun readingMinutes(content: String?): Int = maxOf(1, ((content?.length ?: 0) + 399) / 400)

/** /api/v1/blog/...: published articles, their comments, the caller's replies and article images. */
fun Route.blogRoutes(app: StubServer) {
    val store = app.store
    route("/api/v1/blog") {
        get("/articles") {
            call.ok(store.tx {
                articles.values.filter { it.a.status == "published" }
                    .sortedWith(compareByDescending<ArticleRec> { it.a.publishedAt }.thenByDescending { it.savedSeq })
                    .map { blogDto(it, withContent = false) }
            })
        }
        get("/articles/{slug}") {
            call.ok(store.tx { blogDto(published(call.parameters["slug"]), withContent = true) })
        }
        get("/articles/{slug}/comments") {
            call.ok(store.tx {
                val a = published(call.parameters["slug"])
                val visible = comments.values.filter { it.slug == a.slug && !it.hidden }
                val children = visible.groupBy { it.parentId }
                fun tree(c: CommentRec): BlogCommentDto = commentDto(c, children[c.id].orEmpty().map { tree(it) })
                children[null].orEmpty().map { tree(it) }
            })
        }
        post("/articles/{slug}/comments") {
            val b = call.body<CommentBody>()
            val content = b.content.trim()
            if (content.isEmpty()) fail(400, "评论内容不能为空")
            if (content.length > 2000) fail(400, "评论不能超过2000个字符")
            val dto = store.tx {
                val a = published(call.parameters["slug"])
                if (b.parentId != null) {
                    val parent = comments[b.parentId]
                    if (parent == null || parent.slug != a.slug || parent.hidden) fail(404, "回复的评论不存在")
                }
                val c = CommentRec(next("comment"), a.slug, call.uid, b.parentId, content, now())
                comments[c.id] = c
                commentDto(c, emptyList())
            }
            call.ok(dto)
        }
        get("/replies") {
            call.ok(store.tx {
                val me = call.uid
                comments.values.reversed().filter { c ->
                    val parent = c.parentId?.let { comments[it] }
                    parent != null && parent.userId == me && c.userId != me && !c.hidden && !parent.hidden &&
                        articles[c.slug]?.a?.status == "published"
                }.take(50).map { commentDto(it, emptyList()) }
            })
        }
        get("/images/{name}") {
            val f = store.tx { files["blog/" + call.parameters["name"]] } ?: fail(404, "图片不存在")
            call.respondBytes(f.bytes, ContentType.parse(f.contentType), HttpStatusCode.OK)
        }
    }
}

fun Store.published(slug: String?): ArticleRec =
    articles[slug]?.takeIf { it.a.status == "published" } ?: fail(404, "文章不存在")

fun Store.blogDto(r: ArticleRec, withContent: Boolean) = with(r.a) {
    BlogArticleDto(r.slug, title, summary, category, publishedAt, author, if (withContent) content.orEmpty() else null, readingMinutes(content))
}

fun Store.commentDto(c: CommentRec, replies: List<BlogCommentDto>): BlogCommentDto {
    val u = users[c.userId]
    return BlogCommentDto(c.id, c.slug, c.userId, u?.nickname ?: "已删除用户", u?.avatarUrl, c.parentId, c.content, replies, c.createdAt)
}
