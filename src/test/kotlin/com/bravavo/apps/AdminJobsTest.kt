/*
 * Robolectric tests that drive the app's admin centre against a StubServer. Each test seeds
 * records through server.store.tx, then checks both the screen text and the stored state. start
 * gives each test a fresh server. launch replaces the AppHost for a given login, closing any
 * earlier one, and stop closes the last host before stopping the server. admin signs in as the
 * server's admin, opens the admin centre and switches to the named tab, except for 文章, which opens
 * first. The tests cover articles, comments with the audit log, users, chat records and the
 * feedback inbox.
 */
package com.bravavo.apps

import com.bravavo.apps.util.TokenManager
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
import stub.FeedbackRec
import stub.LoginDto
import stub.MsgRec
import stub.StubServer
import stub.StubSettings
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    private lateinit var server: StubServer
    /**
     * Null until launch runs, so stop closes a host only when a test opened one.
     */
    private var host: AppHost? = null

    @Before fun start() { server = StubServer(StubSettings()).start() }
    @After fun stop() { host?.close(); server.stop() }

    /**
     * Seeds a published article under slug. Its version is "v" plus the value of
     * next("articleVersion"), and the last argument takes next("articleSave").
     */
    private fun article(slug: String, title: String) = server.store.tx {
        articles[slug] = ArticleRec(slug, ArticleDto(slug, title, "摘要", publishedAt = "2026-01-02", status = "published", content = "正文 $title"), "v" + next("articleVersion"), next("articleSave"))
    }

    /**
     * Closes any previous host before keeping the new one, so a test can relaunch as another user
     * (as the users test does) without leaving two hosts open.
     */
    private fun launch(session: LoginDto) = AppHost(server.baseUrl, session).also { host?.close(); host = it }.pastSplash()

    private fun admin(tab: String) = launch(server.admin()).apply {
        click("管理中心", exact = true)
        if (tab != "文章") click(tab, exact = true)
    }

    /** A save reloads the article list, with the editor's buttons off until it is back: let it come. */
    private fun AppHost.listReloaded() = repeat(3) { Thread.sleep(100); idle() }

    /**
     * Types text into the field labelled label, presses the exact 搜索 button and waits for expect,
     * usually the "共 N 条 · 第 x/y 页" line.
     */
    private fun search(app: AppHost, label: String, text: String, expect: String) {
        app.type(label, text)
        app.click("搜索", exact = true)
        app.waitFor(expect)
    }

    @Test
    fun articlesNewSaveImagePreviewPublishStaleOpenDelete() {
        article("old-post", "旧文章")
        val app = admin("文章")
        app.waitFor("已发布 · 2026-01-02 · /old-post")
        app.click("发布/下线")
        app.waitFor("正文 正文 旧文章")
        // An existing article opens with its slug field disabled.
        assertFalse(app.enabled(app.find("文章地址（英文小写与连字符） old-post")!!))
        app.click("返回列表")
        app.click("新建文章")
        app.waitFor("发布日期（YYYY-MM-DD） ${LocalDate.now()}")
        app.type("文章地址（英文小写与连字符）", "new-post")
        app.type("文章标题", "新文章")
        app.type("分类", "随笔")
        app.type("发布日期（YYYY-MM-DD）", "2026-02-03")
        app.type("作者", "小王")
        app.type("摘要", "一段摘要")
        app.type("正文", "# 标题行\n正文第一段")
        app.click("插入图片")
        // 5 * 1024 * 1024 + 1 is 5,242,881 bytes, one byte over the 5 MB limit the app reports.
        app.pickImage(ByteArray(5 * 1024 * 1024 + 1))
        app.waitFor("图片不能超过 5 MB")
        app.click("插入图片")
        app.pickImage(byteArrayOf(1, 2, 3))
        app.waitFor("![图片](/api/v1/blog/images/")
        val body = app.texts().first { it.startsWith("正文 ") }
        // The image link follows the body after a blank line, and its name is hex digits and
        // dashes ending in .jpg.
        assertTrue(body, Regex("正文 # 标题行\n正文第一段\n\n!\\[图片]\\(/api/v1/blog/images/[0-9a-f-]+\\.jpg\\)").matches(body))
        app.click("预览正文")
        app.waitFor("标题行", exact = true)
        app.click("保存", exact = true)
        app.waitFor("草稿已保存")
        app.listReloaded()
        // Once the article has been saved, its slug can no longer be edited.
        assertFalse(app.enabled(app.find("文章地址（英文小写与连字符）")!!))
        // The stored article keeps every typed field and has draft status until it is published.
        assertEquals("新文章 随笔 2026-02-03 小王 一段摘要 draft", server.store.tx { articles["new-post"]!!.a.run { "$title $category $publishedAt $author $summary $status" } })
        app.click("发布", exact = true)
        app.waitFor("文章已发布")
        app.listReloaded()
        // Another admin saves the article meanwhile: this editor's version is stale.
        server.store.tx { articles["new-post"]!!.version = "v99" }
        app.click("保存", exact = true)
        app.waitFor("文章已被其他人修改，请刷新后再保存")
        app.click("博客", exact = true)
        app.waitFor("新文章")
        app.click("管理中心", exact = true)
        app.waitFor("已发布 · 2026-02-03 · /new-post")
        // Deleting removes new-post from the list, while old-post stays.
        app.click("删除", exact = true)
        app.waitFor("删除文章《新文章》？关联评论保留，可另行删除。")
        app.click("确定")
        app.waitGone("/new-post")
        assertTrue(app.has("/old-post"))
    }

    /**
     * Stores a comment under the next "comment" counter value, timestamped with stub.now().
     */
    private fun comment(slug: String, userId: Long, text: String) = server.store.tx {
        val id = next("comment"); comments[id] = CommentRec(id, slug, userId, null, text, stub.now())
    }

    /**
     * Seeds 23 comments (21 on post-a, 2 on post-b) and 19 audit rows. The comment list therefore
     * spans two pages of 20. Hide, show and delete each add an audit row, so the log reaches 19 +
     * 3 = 22 entries over two pages.
     */
    @Test
    fun commentsSearchPagesHideDeleteThenAuditLog() {
        article("post-a", "文章甲")
        article("post-b", "文章乙")
        val uid = server.user("c@x.io", "评论者").user.id
        repeat(21) { comment("post-a", uid, "普通评论 $it") }
        comment("post-b", uid, "另一条评论")
        comment("post-b", uid, "特别的评论")
        repeat(19) { server.store.tx { audit(uid, "seed", "seed:$it", "") } }
        val app = admin("评论")
        app.waitFor("共 23 条 · 第 1/2 页")
        app.click("下一页")
        // With 23 comments at 20 a page, page 2 holds the three oldest, including 普通评论 0, which
        // shows that the newest are listed first.
        app.waitFor("普通评论 0", exact = true)
        assertTrue(app.has("共 23 条 · 第 2/2 页"))
        search(app, "搜索内容关键词", "特别", "共 1 条 · 第 1/1 页")
        // Clears the keyword so that the next search filters by slug alone.
        app.type("搜索内容关键词", "")
        search(app, "文章地址（可选）", "post-b", "共 2 条 · 第 1/1 页")
        assertTrue(app.has("特别的评论", exact = true) && app.has("另一条评论", exact = true))
        // Hides the first post-b row. The blog page then shows 另一条评论 but not 特别的评论.
        app.click("隐藏评论")
        app.waitFor("/post-b · 已隐藏")
        app.click("博客", exact = true)
        app.click("文章乙")
        app.waitFor("另一条评论")
        assertFalse(app.has("特别的评论"))
        app.click("返回", exact = true)
        app.click("管理中心", exact = true)
        app.click("评论", exact = true)
        app.waitFor("/post-b · 已隐藏")
        app.click("恢复评论")
        // After the restore, both post-b rows must read 可见 again.
        app.waitUntil("both visible") { app.texts().count { it == "/post-b · 可见" } == 2 }
        // Deletes 特别的评论, so the total drops from 23 to 22.
        app.click("删除", exact = true)
        app.click("确定")
        app.waitFor("共 22 条")
        assertFalse(app.has("特别的评论"))
        // The audit log: newest first, 20 a page; a deletion is itself recorded.
        app.click("操作日志", exact = true)
        // comment:23 is the deleted comment, whose id is the last of the 23 seeded.
        app.waitFor("comment.delete · comment:23")
        assertTrue(app.has("共 22 条 · 第 1/2 页"))
        val texts = app.texts()
        assertTrue(texts.indexOfFirst { it.startsWith("comment.delete") } < texts.indexOfFirst { it.startsWith("comment.show") })
        app.click("删除", exact = true)
        // The newest log row, #22, is the comment deletion.
        app.waitFor("删除日志 #22？系统会另记删除行为的日志。")
        app.click("确定")
        // Deleting log #22 adds an audit.delete row for it, so the total stays at 22 and page 2
        // still ends with seed:0.
        app.waitFor("audit.delete · audit:22")
        assertTrue(app.texts().none { it.startsWith("comment.delete") })
        app.click("下一页")
        app.waitFor("第 2/2 页")
        app.waitFor("seed · seed:0")
    }

    /**
     * Seeds 21 users, u0 to u20, besides the admin, so searching 用户 matches all 21 over two pages.
     */
    @Test
    fun usersSearchPagesEditDisableRestoreDeleteSelfThenSignedOut() {
        val sessions = (0..20).map { server.user("u$it@x.io", "用户$it") }
        val app = admin("用户")
        search(app, "搜索邮箱或昵称", "用户", "共 21 条 · 第 1/2 页")
        app.click("下一页")
        app.waitFor("共 21 条 · 第 2/2 页")
        app.click("运营权限")
        app.waitFor("用户昵称")
        // Switching tabs drops the page, the open user and the search.
        app.click("评论", exact = true)
        app.click("用户", exact = true)
        // With the search dropped, the admin is counted too: 21 + 1 = 22.
        app.waitFor("共 22 条 · 第 1/2 页")
        assertTrue(app.has("搜索邮箱或昵称 ", exact = true) && !app.has("用户昵称"))
        search(app, "搜索邮箱或昵称", "u7@", "共 1 条 · 第 1/1 页")
        app.click("运营权限")
        app.type("用户昵称", "七号")
        app.type("用户简介", "新简介")
        app.click("保存", exact = true)
        app.waitFor("资料已保存")
        // Ids run from the admin at 1 through u0 at 2, so u7 is #9.
        app.waitFor("七号 #9")
        assertEquals("新简介", server.store.tx { users[9]!!.bio })
        app.click("停用账号")
        app.click("确定")
        app.waitFor("u7@x.io · USER · 已停用")
        app.click("恢复账号")
        app.click("确定")
        app.waitFor("u7@x.io · USER · 正常")
        app.click("停用账号")
        app.click("确定")
        app.waitFor("u7@x.io · USER · 已停用")
        // 用户1 matches 用户1 and 用户10 to 用户19, 11 users. Deleting u1 leaves 10.
        search(app, "搜索邮箱或昵称", "用户1", "共 11 条 · 第 1/1 页")
        app.click("删除", exact = true)
        app.waitFor("删除用户 u1@x.io？好友关系会移除，历史评论和聊天保留。")
        app.click("确定")
        app.waitFor("共 10 条 · 第 1/1 页")
        // Oneself, the SUPER_ADMIN: editable, but neither disabled nor deleted from here.
        search(app, "搜索邮箱或昵称", "admin@", "共 1 条 · 第 1/1 页")
        // The admin's own row shows exactly one 停用账号 and one 删除 button, and both are disabled.
        assertTrue(app.nodes().filter { app.label(it) in listOf("停用账号", "删除") }.let { it.size == 2 && it.none(app::enabled) })
        app.click("运营权限")
        app.type("用户昵称", "总管")
        app.click("保存", exact = true)
        app.waitFor("资料已保存")
        app.click("我的", exact = true)
        app.waitFor("总管")
        // The disabled user is signed out on their next call; other roles see no admin centre.
        val disabled = launch(sessions[7])
        disabled.waitUntil("signed out") { TokenManager().getAccessToken() == null }
        assertTrue(disabled.has("登录账号"))
        val user = launch(sessions[0])
        user.waitFor("我的", exact = true)
        assertFalse(user.has("管理中心") || user.has("用户反馈"))
        // In the store, u7 (id 9) is disabled, u1 (id 3) is deleted and the admin (id 1) carries
        // the new nickname.
        server.store.tx { assertTrue(users[9]!!.disabled && users[3]!!.deleted && users[1]!!.nickname == "总管") }
    }

    /**
     * Seeds 22 messages: 20 from 甲 to 乙 at a fixed time, one image from 乙 to 甲 and one from 甲 to
     * 丙. It also seeds 21 feedback rows.
     */
    @Test
    fun chatRecordsFiltersPagesImageDeleteThenFeedbackInbox() {
        val (a, b, c) = listOf("甲", "乙", "丙").map { server.user("$it@x.io", it).user.id }
        fun msg(from: Long, to: Long, text: String, type: String = "TEXT", at: String = stub.now()) =
            server.store.tx { next("message").also { messages[it] = MsgRec(it, from, to, text, type, at) } }
        repeat(20) { msg(a, b, "闲聊 $it", at = "2026-01-01T10:00:00") }
        val image = msg(b, a, "/files/pic.png", "IMAGE")
        val toC = msg(a, c, "给丙的话")
        server.store.tx { repeat(21) { next("feedback").let { id -> feedback[id] = FeedbackRec(id, a, "反馈 $id", null, stub.now()) } } }
        val app = admin("聊天记录")
        app.waitFor("共 22 条 · 第 1/2 页")
        // The image message shows as 聊天图片, with sender → receiver and their ids.
        assertTrue(app.has("聊天图片") && app.has("乙 #$b → 甲 #$a"))
        app.click("下一页")
        app.waitFor("共 22 条 · 第 2/2 页")
        search(app, "搜索内容关键词", "丙", "共 1 条 · 第 1/1 页")
        search(app, "搜索内容关键词", "", "共 22 条 · 第 1/2 页")
        search(app, "用户ID（可选）", "$c", "共 1 条 · 第 1/1 页")
        app.type("用户ID（可选）", "")
        // 对方ID stays set to 乙 through both time searches below, so those searches filter these 21.
        // The start date keeps only the image sent at stub.now(), and the end time keeps only the
        // 20 fixed-time chats.
        search(app, "对方ID（可选）", "$b", "共 21 条 · 第 1/2 页")
        search(app, "开始时间（YYYY-MM-DDTHH:mm:ss，可选）", "2026-01-02", "共 1 条 · 第 1/1 页")
        app.type("开始时间（YYYY-MM-DDTHH:mm:ss，可选）", "")
        search(app, "结束时间（同上，可选）", "2026-01-01T10:00:00", "共 20 条 · 第 1/1 页")
        app.type("结束时间（同上，可选）", "")
        search(app, "对方ID（可选）", "", "共 22 条 · 第 1/2 页")
        app.click("删除", exact = true)
        app.waitFor("删除聊天记录 #$toC？双方历史中的此消息会移除。")
        app.click("确定")
        app.waitFor("共 21 条 · 第 1/2 页")
        assertFalse(app.has("给丙的话"))
        // Only the deleted row leaves the store; the image message remains.
        assertTrue(server.store.tx { toC !in messages && image in messages })
        // The feedback inbox: 20 a page, newest first.
        app.click("用户反馈")
        // Page 1 runs from 反馈 21 down to 反馈 2, so 反馈 1 appears only on page 2.
        app.waitFor("反馈 21", exact = true)
        assertFalse(app.has("反馈 1", exact = true))
        app.click("下一页")
        app.waitFor("反馈 1", exact = true)
        assertFalse(app.has("反馈 2", exact = true))
        app.click("上一页")
        app.waitFor("反馈 2", exact = true)
    }
}
