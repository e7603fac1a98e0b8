/*
 * Drives the blog list, article page, comments, markdown rendering and notifications through
 * AppHost, seeding articles, comments, friend requests and messages straight into the stub store.
 * @Before starts a server and the reader user, me. One test adds an interceptor to ApiClient's
 * shared HTTP client that throws IOException for reply notifications while the companion flag
 * failReplies is set. @After clears that flag before stopping the server.
 */
package com.bravavo.apps

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.LinkAnnotation
import com.bravavo.apps.data.api.ApiClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.encodedPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.ArticleDto
import stub.ArticleRec
import stub.CommentRec
import stub.FileRec
import stub.FriendReq
import stub.LoginDto
import stub.MsgRec
import stub.StubServer
import stub.StubSettings
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class BlogJobsTest {
    private lateinit var server: StubServer
    private lateinit var me: LoginDto

    @Before fun start() {
        server = StubServer(StubSettings()).start()
        me = server.user("reader@test.local", "读者")
    }
    /**
     * The interceptor stays on the shared client and reads this flag, so it is cleared for the
     * next test.
     */
    @After fun stop() { failReplies = false; server.stop() }

    /**
     * Stores a published article whose summary is its title plus a fixed suffix, with version "v1"
     * and a save number from the store's counter.
     */
    private fun article(slug: String, title: String, category: String, author: String, date: String, content: String = "正文") =
        server.store.tx { articles[slug] = ArticleRec(slug, ArticleDto(slug, title, "$title 的摘要", category, date, author, "published", content), "v1", next("articleSave")) }

    /**
     * Returns the new comment's id, so it can be passed as [parent] for a reply.
     */
    private fun comment(slug: String, userId: Long, text: String, parent: Long? = null): Long =
        server.store.tx { next("comment").also { comments[it] = CommentRec(it, slug, userId, parent, text, "2024-05-03T08:00:00") } }

    @Test
    fun listSearchCategoriesAndRefresh() {
        val app = AppHost(server.baseUrl, me).pastSplash()
        // The list is loaded empty before seeding, so the three articles appear only after the
        // refresh click.
        app.waitFor("暂无文章")
        article("compose", "Compose 入门", "技术", "小王", "2024-05-02T09:00:00", "x".repeat(900))
        article("coffee", "咖啡笔记", "生活", "老吴", "2024-05-01T09:00:00")
        article("kotlin", "Kotlin 协程", "技术", "阿杰", "2024-04-30T09:00:00")
        app.click("刷新文章")
        app.waitFor("3 篇")
        val card = app.label(app.find("Compose 入门")!!)
        // The card shows category, date, summary, author and reading time; the 900-character body
        // gives a three-minute estimate.
        listOf("技术", "2024-05-02T09:00:00", "Compose 入门 的摘要", "小王", "3 分钟阅读").forEach { assertTrue(it, card.contains(it)) }
        // search covers title (any case), summary and author; the category chips narrow it further
        for ((query, shown) in listOf("compose" to "Compose 入门", "咖啡笔记 的" to "咖啡笔记", "阿杰" to "Kotlin 协程")) {
            // The search box is the first text field on screen.
            app.typeAt(0, query)
            app.waitFor("1 篇")
            assertTrue(query, app.has(shown))
        }
        // With the search cleared, a category chip filters alone. Typed text then combines with
        // the chip, and "全部" drops the chip but keeps the text, which leaves the one matching
        // article.
        app.typeAt(0, "")
        app.click("生活", exact = true)
        app.waitFor("1 篇")
        assertTrue(app.has("咖啡笔记") && !app.has("Kotlin 协程"))
        app.click("技术", exact = true)
        app.waitFor("2 篇")
        app.typeAt(0, "老吴")
        app.waitFor("未找到相关文章")
        app.click("全部", exact = true)
        app.waitFor("1 篇")
    }

    @Test
    fun articleWithCommentsRepliesAndBack() {
        val other = server.user("ming@test.local", "阿明")
        val image = pngImage()
        // The file is stored under the blog/ key with the same name the markdown uses after
        // /api/v1/blog/images/.
        server.store.tx { files["blog/0123abcd-0000-4000-8000-00000000abcd.png"] = FileRec(image, "image/png") }
        article("coffee", "咖啡笔记", "生活", "老吴", "2024-05-01T09:00:00",
            "# 手冲\n- 磨豆\n- 注水\n```\nval brew = **raw**\n```\n见 [官网](https://example.com/) 与 **重点**\n![冲煮图](/api/v1/blog/images/0123abcd-0000-4000-8000-00000000abcd.png)")
        article("tea", "茶", "生活", "老吴", "2024-04-01T09:00:00")
        val first = comment("coffee", other.user.id, "第一条评论")
        comment("coffee", me.user.id, "楼中楼回复", first)
        val app = AppHost(server.baseUrl, me).pastSplash()
        app.click("咖啡笔记")
        app.waitFor("老吴 · 2024-05-01T09:00:00 · 生活")
        // Markdown marks are rendered away: heading hashes, list dashes become bullets, and link
        // and bold lose their syntax. Code block text stays raw.
        listOf("手冲", "• 磨豆", "• 注水", "val brew = **raw**", "见 官网 与 重点").forEach { assertTrue(it, app.has(it, exact = true)) }
        // the blog image loads and takes its own shape: 2:1 over the full width
        app.waitUntil("blog image loaded") { app.find("冲煮图", exact = true)?.size?.let { it.width == 2 * it.height } == true }
        // the reply is drawn inside its parent's card, indented
        val parent = app.find("第一条评论", exact = true)!!
        val reply = app.waitFor("楼中楼回复", exact = true)
        assertTrue(reply.positionInRoot.x > parent.positionInRoot.x)
        // The node is looked up again on each call because recomposition replaces the nodes.
        val post = { app.nodes().first { app.label(it) == "发表评论" && it.config.contains(SemanticsActions.OnClick) } }
        // The post button stays disabled for empty or blank input.
        assertFalse(app.enabled(post()))
        app.type("发表评论", "   ")
        assertFalse(app.enabled(post()))
        app.type("发表评论", "好文章")
        app.click("发表评论", exact = true)
        app.waitFor("好文章", exact = true)
        // Reply shows its target, and cancel clears it. The second reply is stored with the first
        // comment as its parent, and the target line is gone after posting.
        app.click("回复", exact = true)
        app.waitFor("回复 阿明")
        app.click("取消", exact = true)
        app.waitGone("回复 阿明")
        app.click("回复", exact = true)
        app.type("发表评论", "谢谢分享")
        app.click("发表评论", exact = true)
        app.waitFor("谢谢分享", exact = true)
        assertEquals(first, server.store.tx { comments.values.single { it.content == "谢谢分享" }.parentId })
        assertFalse(app.has("回复 阿明"))
        // The on-screen back button and the system back both lead to the list.
        app.click("返回")
        app.waitFor("全部文章")
        app.click("茶", exact = false)
        app.waitFor("暂无评论")
        app.pressBack()
        app.waitFor("2 篇")
    }

    @Test
    fun markdownSpansAndBlogImageLines() {
        // One line is checked per case: inline spans, an ftp link and unclosed bold, two blog
        // images inside text, an image in inline code, images from other paths or names, and a
        // level-four heading.
        article("md", "标记", "技术", "老吴", "2024-05-01T09:00:00", listOf(
            "前 [链接](https://a.example/x) 中 **粗** 后 `代码` 尾",
            "[不是链接](ftp://a.example) **未闭合",
            "甲 ![图一](/api/v1/blog/images/00000000-0000-4000-8000-000000000001.png) 乙 ![图二](/api/v1/blog/images/00000000-0000-4000-8000-000000000002.jpg) 丙",
            "`![代码图](/api/v1/blog/images/00000000-0000-4000-8000-000000000003.png)`",
            "![外部图](/files/x.png) 与 ![坏名](/api/v1/blog/images/abc.png)",
            "#### 四级 与 #不是标题",
        ).joinToString("\n"))
        val app = AppHost(server.baseUrl, me).pastSplash()
        app.click("标记")
        // The node's first Text entry is the annotated string that carries the link and style
        // spans.
        val rich = app.waitFor("前 链接 中 粗 后 代码 尾", exact = true).config[SemanticsProperties.Text].first()
        // Only the https link becomes an annotation, and it covers exactly the link text.
        assertEquals(listOf("https://a.example/x"), rich.getLinkAnnotations(0, rich.length).map { (it.item as LinkAnnotation.Url).url })
        assertEquals("链接", rich.substring(rich.getLinkAnnotations(0, rich.length).single().start, rich.getLinkAnnotations(0, rich.length).single().end))
        assertTrue(rich.spanStyles.any { rich.substring(it.start, it.end) == "粗" } && rich.spanStyles.any { rich.substring(it.start, it.end) == "代码" })
        assertTrue(app.has("[不是链接](ftp://a.example) **未闭合", exact = true))
        // an image line splits into text, image, text, image, text, in order (these images are
        // not on the server, so each shows its alt text as failed)
        val parts = listOf("甲 ", "图一（加载失败）", " 乙 ", "图二（加载失败）", " 丙").map { app.waitFor(it, exact = true).positionInRoot.y }
        // Each part sits strictly below the one before it.
        assertTrue(parts.zipWithNext().all { (a, b) -> a < b })
        // images inside inline code, from other hosts or with other names stay as text
        assertTrue(app.has("![代码图](/api/v1/blog/images/00000000-0000-4000-8000-000000000003.png)", exact = true))
        assertTrue(app.has("![外部图](/files/x.png) 与 ![坏名](/api/v1/blog/images/abc.png)", exact = true))
        assertTrue(app.has("四级 与 #不是标题", exact = true))
    }

    @Test
    fun notificationsOpenTheirScreensAndComeBack() {
        val ming = server.user("ming@test.local", "阿明")
        val hong = server.user("hong@test.local", "小红")
        val lan = server.user("lan@test.local", "小蓝")
        article("coffee", "咖啡笔记", "生活", "老吴", "2024-05-01T09:00:00")
        val mine = comment("coffee", me.user.id, "我的评论")
        comment("coffee", ming.user.id, "阿明的回复", mine)
        comment("coffee", hong.user.id, "小红的回复", mine)
        server.store.tx {
            // Ming and lan send friend requests, hong is made a friend, and hong sends me two
            // unread messages.
            listOf(ming, lan).forEach { u -> next("friendReq").let { friendReqs[it] = FriendReq(it, u.user.id, me.user.id, "2024-05-01T09:00:00") } }
            friendships += pair(me.user.id, hong.user.id)
            listOf("在吗", "看看这个").forEach { m -> next("message").let { messages[it] = MsgRec(it, hong.user.id, me.user.id, m, "TEXT", "2024-05-01T09:00:00") } }
        }
        // The interceptor is added to ApiClient's shared client, and it throws only while
        // failReplies is set and the path ends in /blog/replies.
        ApiClient.httpClient.plugin(HttpSend).intercept { request ->
            if (failReplies && request.url.encodedPath.endsWith("/blog/replies")) throw IOException("offline")
            execute(request)
        }
        failReplies = true
        val app = AppHost(server.baseUrl, me).pastSplash()
        app.click("通知")
        // The partial-failure message shows while friend requests and messages still load.
        app.waitFor("部分通知加载失败，请刷新重试。")
        app.waitFor("阿明 向你发来好友申请")
        assertTrue(app.has("小蓝 向你发来好友申请") && app.has("小红 · 2 条未读"))
        failReplies = false
        app.click("刷新通知")
        app.waitFor("阿明 回复了你的评论")
        // the message is cleared once all three loads are done, which may come after the replies
        app.waitGone("部分通知加载失败")
        assertTrue(app.has("小红 回复了你的评论"))
        // Each notification opens its screen, and back returns to the notifications. After the
        // messages are read, the unread list is empty.
        app.click("阿明 向你发来好友申请")
        app.waitFor("同意")
        app.pressBack()
        app.click("小红 · 2 条未读")
        app.waitFor("看看这个")
        app.pressBack()
        app.waitFor("暂无未读私信")
        // The reply notification opens the article that holds the reply.
        app.click("阿明 回复了你的评论")
        app.waitFor("阿明的回复", exact = true)
        assertTrue(app.has("咖啡笔记", exact = true))
        app.click("返回")
        app.waitFor("刷新通知")
        app.click("返回")
        app.waitFor("全部文章")
    }

    /**
     * A blank 40×20 RGB PNG, so the loaded image should be shown at a 2:1 shape.
     */
    private fun pngImage(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Volatile because the interceptor reads the flag on network threads while the test thread
     * sets it.
     */
    companion object { @Volatile var failReplies = false }
}
