/*
 * Robolectric tests of the AI assistant screen, on a 411×891 dp display, against a StubServer.
 * They cover the model line and the disabled state, sending with keys, thinking modes and turn
 * limits, queueing, stopping, regenerating, copying and rating replies, and conversation history.
 * open starts the server with the given settings, signs in the user that prepare returns and opens
 * the AI tab; stop shuts the server down after each test. Assertions compare what the screen shows
 * with the stored AI messages read through messages().
 */
package com.bravavo.apps

import android.content.ClipboardManager
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsActions.SetText
import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.AiMsgRec
import stub.ConvRec
import stub.LoginDto
import stub.StubServer
import stub.StubSettings
import stub.now
import stub.touch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AiJobsTest {
    private lateinit var server: StubServer

    @After fun stop() = server.stop()

    /**
     * prepare runs with the server as its receiver, so a test can seed data before returning the
     * login to use.
     */
    private fun open(settings: StubSettings = StubSettings(), prepare: StubServer.() -> LoginDto = { user("a@x.cn", "Alice") }): AppHost {
        server = StubServer(settings).start()
        val app = AppHost(server.baseUrl, server.prepare()).pastSplash()
        app.click("AI 助手", exact = true)
        return app
    }

    private fun AppHost.send(text: String, done: Boolean = true) {
        input(text); click("发送", exact = true)
        // Waits for 停止生成 and then 发送, that is, for the reply to start and then finish. done =
        // false returns right after the click.
        if (done) { waitFor("停止生成"); waitFor("发送", exact = true) }
    }

    /**
     * The input field is the first node that offers SetText.
     */
    private fun AppHost.field() = nodes().first { it.config.contains(SetText) }.config
    private fun AppHost.ready() = waitUntil("input enabled") { nodes().any { it.config.contains(SetText) } }
    private fun AppHost.input(text: String) = typeAt(0, text)
    private fun AppHost.clickLast(text: String) {
        waitFor(text, exact = true)
        // Invokes OnClick on the last clickable node with exactly this label, which is the action
        // on the latest reply.
        nodes().last { label(it) == text && it.config.contains(OnClick) }.config[OnClick].action?.invoke()
        idle()
    }
    private fun messages() = server.store.tx { aiMessages.values.map { it } }

    @Test
    fun modelLineAndDisabledAi() {
        val app = open(StubSettings(aiEnabled = false, aiModel = "qwen-lab"))
        app.waitFor("qwen-lab")
        app.waitFor("AI 助手尚未启用")
        assertTrue(app.off("发送"))
        assertTrue(app.off("深度思考"))
    }

    @Test
    fun sendWithKeysThinkingModesAndRemainingTurns() {
        val app = open(StubSettings(aiTurns = 2))
        app.waitFor("stub-model")
        // Blank input keeps 发送 off, and Enter then creates no conversation.
        app.input("   ")
        assertTrue(app.off("发送"))
        app.key(KeyEvent.KEYCODE_ENTER)
        app.idle(300)
        assertTrue(server.store.tx { convs.isEmpty() })

        app.input("第一问")
        // Ctrl+Enter adds a newline instead of sending.
        app.key(KeyEvent.KEYCODE_ENTER, KeyEvent.META_CTRL_ON)
        assertEquals("第一问\n", app.field()[EditableText].text)
        app.key(KeyEvent.KEYCODE_ENTER)
        // Deep thinking: the reasoning shows while the reply's text is still to come, and stays.
        app.waitUntil("reasoning while streaming") { app.has("第 1 轮，用户写道") && app.has("思考中…") }
        app.waitFor("你说的是：「第一问」")
        app.waitFor("发送", exact = true)
        app.waitFor("本会话剩余 1 轮")
        // Index 1 is the first assistant reply, which follows the user message at index 0.
        assertNotNull(messages()[1].reasoning)
        assertTrue(app.has("思考过程", exact = true) && app.has("第 1 轮，用户写道"))

        app.click("快速回复", exact = true)
        app.send("第二问 7 8")
        app.waitFor("本会话剩余 0 轮")
        val saved = messages()
        assertEquals(listOf("complete", "complete"), listOf(saved[1].status, saved[3].status))
        // The quick reply at index 3 stores no reasoning.
        assertNull(saved[3].reasoning)
        app.click("刷新模型与对话")
        app.ready()
        // 15 is 7 + 8 from the second question, and it is still shown after the refresh.
        app.waitFor("合计为 15")

        app.input("第三问")
        assertTrue(app.off("发送"))
        app.key(KeyEvent.KEYCODE_ENTER)
        app.idle(300)
        // Still 4 messages, so no third turn was stored.
        assertEquals(4, messages().size)

        app.click("新建对话")
        app.waitFor("输入问题开始对话")
        app.click("历史会话")
        app.click("第一问")
        app.waitFor("合计为 15")
        // Reopened: the deep-thinking reply shows its reasoning, the quick one none; only the
        // latest reply offers 重试.
        app.waitFor("第 1 轮，用户写道")
        val shown = app.texts()
        // 复制 appears on both replies, hence the count of 2.
        assertEquals(listOf(1, 1, 2), listOf("思考过程", "重试", "复制").map { t -> shown.count { it == t } })
    }

    @Test
    fun queueStopRegenerateCopyAndFeedback() {
        val app = open(StubSettings(aiDelayMillis = 60))
        app.send("你好")
        app.click("踩", exact = true)
        app.waitFor("已踩")

        // Another user's reply holds the model, so this one waits in line until stopped.
        val bob = server.user("b@x.cn", "Bob")
        val other = thread { server.post("/api/v1/ai/conversations/${conversation(bob)}/stream", bob, """{"content":"${"长".repeat(300)}"}""") }
        app.waitUntil("model busy") { server.ai.busy() }
        app.send("排队的问题", done = false)
        app.waitFor("AI 正在排队，可停止等待。")
        app.click("停止等待")
        app.waitFor("发送", exact = true)
        // convId 1 is Alice's conversation, created by 你好 before Bob's.
        assertEquals("stopped", messages().last { it.convId == 1L }.status)
        other.join()

        app.send("第三问", done = false)
        app.waitFor("你说的是：「第三问」")
        app.click("停止生成")
        app.waitFor("发送", exact = true)
        val stopped = messages().last { it.convId == 1L }
        assertEquals("stopped", stopped.status)

        // Regenerating completes the stopped message under the same id. The conversation therefore
        // keeps 6 messages: three questions and three replies.
        app.clickLast("重试")
        app.waitFor("（第 2 次回答）")
        app.waitFor("发送", exact = true)
        val again = messages().last { it.convId == 1L }
        assertEquals(stopped.id to "complete", again.id to again.status)
        assertEquals(6, messages().count { it.convId == 1L })

        app.clickLast("复制")
        val clip = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertEquals(again.content, clip!!.getItemAt(0).text.toString())
        app.clickLast("赞")
        app.waitFor("已赞")
        // Ratings of the replies in order: -1 for the 踩 on the first, 0 for the stopped queued one
        // and 1 for the 赞 on the regenerated one.
        assertEquals(listOf(-1, 0, 1), messages().filter { it.role == "assistant" && it.convId == 1L }.map { it.feedback })

        app.click("新建对话")
        app.waitFor("输入问题开始对话")
        app.click("历史会话")
        app.click("你好", exact = true)
        app.waitFor("已赞")
        app.scrollTo(1)
        app.waitFor("已踩")
    }

    @Test
    fun historyPagesOpenDeleteAndNew() {
        val app = open {
            user("a@x.cn", "Alice").also { alice -> store.tx {
                for (i in 1..31) {
                    val c = ConvRec(next("conversation"), alice.user.id, "会话 $i", "stub-model", now(), 0).also { touch(it); convs[it.id] = it }
                    if (i == 5) for ((role, text) in listOf("user" to "第五问", "assistant" to "第五个会话的回答"))
                        next("aiMessage").let { aiMessages[it] = AiMsgRec(it, c.id, role, text, "complete", now()) }
                }
            } }
        }
        app.click("历史会话")
        app.waitFor("会话 31")
        val rows = app.texts().filter { it.startsWith("会话 ") }
        assertEquals(30, rows.size)
        assertEquals("会话 31", rows.first())
        app.click("加载更多会话")
        app.waitFor("会话 1", exact = true)

        app.click("会话 5", exact = true)
        app.waitFor("第五个会话的回答")
        app.click("新建对话")
        app.waitFor("输入问题开始对话")

        app.click("历史会话")
        // 删除 acts on the first row, 会话 31, which leaves 30 conversations stored.
        app.click("删除")
        app.waitFor("删除对话及全部消息？此操作无法撤销。")
        app.click("确定")
        app.waitGone("会话 31", exact = true)
        assertEquals(30, server.store.tx { convs.size })
    }

    /**
     * Creates a conversation for who over HTTP and pulls its numeric id out of the JSON reply with
     * a regex.
     */
    private fun conversation(who: LoginDto) = Regex("\"id\":(\\d+)").find(server.post("/api/v1/ai/conversations", who, "{}"))!!.groupValues[1]
}
