package com.bravavo.apps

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
import stub.LoginDto
import stub.StubServer
import stub.StubSettings
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    private lateinit var server: StubServer
    private var host: AppHost? = null

    @Before fun start() { server = StubServer(StubSettings()).start() }
    @After fun stop() { host?.close(); server.stop() }

    private fun article(slug: String, title: String, status: String = "published") = server.store.tx {
        articles[slug] = ArticleRec(slug, ArticleDto(slug, title, "摘要", publishedAt = "2026-01-02", status = status, content = "正文 $title"), "v" + next("articleVersion"), next("articleSave"))
    }

    private fun launch(session: LoginDto) = AppHost(server.baseUrl, session).also { host?.close(); host = it }.pastSplash()

    private fun admin(tab: String) = launch(server.admin()).apply {
        click("管理中心", exact = true)
        if (tab != "文章") click(tab, exact = true)
    }

    @Test
    fun articlesNewSaveImagePreviewPublishStaleOpenDelete() {
        article("old-post", "旧文章")
        val app = admin("文章")
        app.waitFor("已发布 · 2026-01-02 · /old-post")
        app.click("发布/下线")
        app.waitFor("正文 正文 旧文章")
        assertFalse(app.enabled(app.find("文章地址（英文小写与连字符） old-post")!!))
        app.click("返回列表")
        app.click("新建文章")
        app.waitFor("发布日期（YYYY-MM-DD） ${LocalDate.now()}")
        app.type("文章地址（英文小写与连字符）", "new-post")
        app.type("文章标题", "新文章")
        app.type("正文", "# 标题行\n正文第一段")
        app.click("插入图片")
        app.pickImage(ByteArray(5 * 1024 * 1024 + 1))
        app.waitFor("图片不能超过 5 MB")
        app.click("插入图片")
        app.pickImage(byteArrayOf(1, 2, 3))
        app.waitFor("![图片](/api/v1/blog/images/")
        val body = app.texts().first { it.startsWith("正文 ") }
        assertTrue(body, Regex("正文 # 标题行\n正文第一段\n\n!\\[图片]\\(/api/v1/blog/images/[0-9a-f-]+\\.jpg\\)").matches(body))
        app.click("预览正文")
        app.waitFor("标题行", exact = true)
        app.click("保存", exact = true)
        app.waitFor("草稿已保存")
        assertFalse(app.enabled(app.find("文章地址（英文小写与连字符）")!!))
        assertEquals("draft", server.store.tx { articles["new-post"]!!.a.status })
        app.click("发布", exact = true)
        app.waitFor("文章已发布")
        // Another admin saves the article meanwhile: this editor's version is stale.
        server.store.tx { articles["new-post"]!!.version = "v99" }
        app.click("保存", exact = true)
        app.waitFor("文章已被其他人修改，请刷新后再保存")
        app.click("博客", exact = true)
        app.waitFor("新文章")
        app.click("管理中心", exact = true)
        app.waitFor("已发布 · ${LocalDate.now()} · /new-post")
        app.click("删除", exact = true)
        app.waitFor("删除文章《新文章》？关联评论保留，可另行删除。")
        app.click("确定")
        app.waitGone("/new-post")
        assertTrue(app.has("/old-post"))
    }

    private fun comment(slug: String, userId: Long, text: String) = server.store.tx {
        val id = next("comment"); comments[id] = CommentRec(id, slug, userId, null, text, stub.now())
    }

}
