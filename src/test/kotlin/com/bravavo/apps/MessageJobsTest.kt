/*
 * Drives the friends and messaging screens end to end against an in-process stub server, and also
 * unit-checks the STOMP frame parser and MessageViewModel. Before each test, a fresh server and
 * three users are created. Data is seeded straight into server.store inside tx blocks, while live
 * traffic from another user goes through the stub's HTTP API via send. UI steps go through AppHost
 * by visible labels, then wait with seen or waitUntil until the screen or the store has caught up.
 * The view-model test sets ApiClient's base URL and token manager itself, since no activity does
 * it there.
 */
package com.bravavo.apps

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.api.StompParser
import com.bravavo.apps.ui.shared.PickedImage
import com.bravavo.apps.util.TokenManager
import com.bravavo.apps.viewmodel.MessageViewModel
import com.russhwolf.settings.SharedPreferencesSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.FileRec
import stub.FriendReq
import stub.LoginDto
import stub.MsgRec
import stub.now
import stub.StubServer
import stub.StubSettings
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
    /**
     * start reassigns every one of these fields before each test, so no server or user carries
     * over between tests. me is the session handed to AppHost.
     */
    private lateinit var server: StubServer
    private lateinit var me: LoginDto
    private lateinit var hong: LoginDto
    private lateinit var lan: LoginDto

    @Before fun start() {
        // start() returns the running server, whose baseUrl both the app and send use.
        server = StubServer(StubSettings()).start()
        me = server.user("me@test.local", "小我")
        hong = server.user("hong@test.local", "小红")
        lan = server.user("lan@test.local", "小蓝")
    }
    @After fun stop() = server.stop()

    /**
     * Friendships are written straight into the store without any request, and only between me and
     * each given user.
     */
    private fun befriend(vararg others: LoginDto) = server.store.tx { others.forEach { friendships += pair(me.user.id, it.user.id) } }
    /**
     * Inserts a message under the next message id with a fixed time and returns that id. The fixed
     * 2024-05-01T09:00:00 is why list rows show 2024-05-01 09:00. An IMAGE message carries a
     * /files/ path as its content. Seeded messages count as unread, as the 99+ badge for 100 of
     * them shows.
     */
    private fun msg(from: LoginDto, to: LoginDto, content: String, type: String = "TEXT") =
        server.store.tx { next("message").also { messages[it] = MsgRec(it, from.user.id, to.user.id, content, type, "2024-05-01T09:00:00") } }
    /**
     * Encodes a blank w by h RGB picture with ImageIO, so an upload carries real bytes of the
     * named format, such as png or jpg.
     */
    private fun image(format: String, w: Int = 40, h: Int = 20) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

    /** The other side sends through the stub's HTTP API, as its own app would. */
    private fun send(from: LoginDto, to: LoginDto, text: String) {
        // The text is placed into the JSON unescaped, so callers pass text with no quote or
        // backslash.
        val request = HttpRequest.newBuilder(URI("${server.baseUrl}/api/v1/message/send"))
            .header("Authorization", "Bearer ${from.accessToken}").header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("""{"receiverId":${to.user.id},"content":"$text"}""")).build()
        // Checking the status here fails the test at the send itself rather than at a later UI
        // wait.
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode())
    }

    @Test
    fun searchAddAcceptListAndDeleteFriends() {
        val zi = server.user("zi@test.local", "小紫")
        val cheng = server.user("cheng@test.local", "小橙")
        befriend(hong)
        // Pending requests from 小紫 and 小橙 to me, each under its own id.
        server.store.tx { listOf(zi, cheng).forEach { u -> next("friendReq").let { friendReqs[it] = FriendReq(it, u.user.id, me.user.id, now()) } } }
        val app = AppHost(server.baseUrl, me).pastSplash()
        app.click("私信")
        app.click("添加好友")
        app.typeAt(0, "小")
        app.click("搜索用户")
        app.waitFor("小蓝")
        // Searching for 小 lists the other users but not the signed-in one.
        assertTrue(app.has("小红") && app.has("小紫") && !app.has("小我"))
        // single demands exactly one clickable 已添加 node, and that node must be disabled; 小红 is the
        // only friend at this point.
        assertFalse(app.enabled(app.nodes().single { app.label(it) == "已添加" && it.config.contains(SemanticsActions.OnClick) }))
        app.click("添加", exact = true)
        app.waitFor("好友申请已发送")
        // The store shows that the exact 添加 click sent its request to 小蓝.
        assertTrue(server.store.tx { friendReqs.values.any { it.fromId == me.user.id && it.toId == lan.user.id } })
        app.pressBack()
        app.click("好友申请")
        app.waitFor("小紫")
        // The request accepted is 小橙's: its row leaves the list, 小紫's stays, and the store then
        // holds the 小橙 friendship.
        app.click("同意")
        app.waitFor("已添加好友")
        app.waitGone("小橙")
        assertTrue(app.has("小紫") && server.store.tx { friends(me.user.id, cheng.user.id) })
        app.pressBack()
        app.click("我的好友")
        app.waitFor("小橙")
        assertTrue(app.has("小红"))
        // Filtering by 橙 hides 小红; clearing the field brings the full list back before the delete.
        app.typeAt(0, "橙")
        app.waitGone("小红")
        app.typeAt(0, "")
        // The delete and chat actions are found by labels that carry the friend's name.
        app.click("删除好友小红")
        app.waitFor("删除好友关系？")
        app.click("确定")
        app.waitGone("小红")
        // Confirming removes the friendship in the store, not only on screen.
        assertFalse(server.store.tx { friends(me.user.id, hong.user.id) })
        app.click("与小橙聊天")
        app.waitFor("小橙", exact = true)
        app.waitFor("发送", exact = true)
    }

    @Test
    fun chatListAndChat() {
        befriend(hong, lan)
        (1..100).forEach { msg(hong, me, "红$it") }
        // The IMAGE message below points at this file through its /files/ path.
        server.store.tx { files["pic.png"] = FileRec(image("png"), "image/png") }
        msg(lan, me, "蓝1")
        msg(lan, me, "/files/pic.png", "IMAGE")
        val app = AppHost(server.baseUrl, me).pastSplash()
        app.click("私信")
        // Once [图片] appears, the list has loaded, including 小蓝's image message.
        app.waitFor("[图片]")
        // rows: unread badge (99+ past 99), name, time, last message ([图片] for an image)
        assertEquals("99+ 小红 2024-05-01 09:00 红100", app.label(app.find("红100")!!).substringBefore(" 默认头像"))
        // Both of 小蓝's seeded messages count as unread: the text and the image.
        assertEquals("2 小蓝 2024-05-01 09:00 [图片]", app.label(app.find("[图片]")!!).substringBefore(" 默认头像"))
        app.typeAt(0, "蓝")
        app.waitGone("红100")
        // This message is written straight to the store while the list is open; its appearance
        // shows the list refreshes without any user action.
        msg(lan, me, "新到的消息")
        app.waitFor("新到的消息")
        app.click("小蓝")
        seen(app) { app.has("新到的消息", exact = true) && app.has("聊天图片") }
        // opening the chat marks it read
        app.waitUntil("marked read") { server.store.tx { messages.values.none { it.senderId == lan.user.id && !it.read } } }
        // Before anything is sent, the chat holds only received messages, and none of them offers
        // deletion.
        assertFalse(app.has("删除消息"))
        // This is a lambda so the node is looked up again after the screen recomposes.
        val sendButton = { app.nodes().single { app.label(it) == "发送" && it.config.contains(SemanticsActions.OnClick) } }
        assertFalse(app.enabled(sendButton()))
        app.type("消息", "ab")
        // Puts the cursor between a and b, so the emoji goes in at the cursor rather than at the
        // end: ab becomes a👍b.
        app.nodes().first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetSelection].action?.invoke(1, 1, false)
        app.idle()
        app.click("😊", exact = true)
        app.click("👍", exact = true)
        assertEquals("a👍b", app.nodes().first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsProperties.EditableText].text)
        // type replaces the field's text, as the store check below shows by matching content
        // exactly equal to 你好.
        app.type("消息", "你好")
        app.click("发送", exact = true)
        seen(app) { app.has("你好", exact = true) }
        app.click("删除消息")
        app.waitFor("删除这条消息？")
        app.click("确定")
        app.waitGone("你好", exact = true)
        assertTrue(server.store.tx { messages.values.none { it.content == "你好" } })
        app.click("图片", exact = true)
        app.pickImage(image("jpg"))
        // There are now two images: 小蓝's PNG and the JPEG just sent.
        seen(app) { app.nodes().count { app.label(it) == "聊天图片" } == 2 }
        app.click("图片", exact = true)
        app.pickImage(ByteArray(5 * 1024 * 1024 + 1))
        // refused before upload (its message is checked in the view-model test: the chat's poll clears it)
        app.idle(500)
        // The server still holds only the earlier JPEG.
        assertEquals(1, server.store.tx { files.keys.count { it.endsWith(".jpg") } })
        // Sent over HTTP as 小蓝; it has to show in the open chat without any reload.
        send(lan, me, "实时消息")
        seen(app) { app.has("实时消息", exact = true) }
        app.pressBack()
        // With no badge, the row label starts with the name, which shows 小蓝's chat now counts as
        // read.
        app.waitUntil("小蓝 read, no badge") { app.find("实时消息")?.let { app.label(it).startsWith("小蓝 ") } == true }
        app.click("红100")
        seen(app) { app.has("红100", exact = true) }
        // The first load shows only the newest messages (30 of 35 in the view-model test), so
        // three further loads must bring in the rest of the 100. Each press first scrolls to the
        // top, where the button sits.
        repeat(3) {
            app.scrollTo(0)
            app.click("加载更早消息")
        }
        app.waitGone("加载更早消息")
        app.scrollTo(1)
        app.waitFor("红1", exact = true)
    }

    @Test
    fun stompParserFrames() {
        val frames = mutableListOf<Pair<String, String>>()
        val parser = StompParser { command, body -> frames += command to body }
        // A lone newline between frames produces no frame.
        parser.accept("\n")
        // This chunk holds a whole CONNECTED frame ended by NUL and the start of the next frame.
        // Only the finished frame is reported, and its headers do not reach the callback.
        parser.accept("CONNECTED\nversion:1.2\n\n\u0000\nMESS")
        assertEquals(listOf("CONNECTED" to ""), frames)
        // The rest of MESSAGE uses CRLF line ends and is followed in the same chunk by a RECEIPT
        // frame; both are reported in order.
        parser.accept("AGE\r\ndestination:/user/queue/messages\r\n\r\n{\"id\":1}\u0000RECEIPT\nreceipt-id:7\n\n\u0000")
        assertEquals(listOf("CONNECTED" to "", "MESSAGE" to "{\"id\":1}", "RECEIPT" to ""), frames)
        // 131 073 characters, one past 128 × 1024, arriving with no NUL must make accept fail.
        assertTrue(runCatching { parser.accept("x".repeat(131_073)) }.isFailure)
    }

    @Test
    fun viewModelPagingMergeSocketAndNoTokenExit() {
        befriend(hong, lan)
        (1..35).forEach { msg(hong, me, "红$it") }
        // The token store is backed by Robolectric's shared preferences named tokens, so it starts
        // empty.
        ApiClient.baseUrl = server.baseUrl
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("tokens", 0)
        ApiClient.tokenManager = TokenManager(SharedPreferencesSettings(prefs))
        // socketJob is private, so it is read through reflection.
        val socket = MessageViewModel::class.java.getDeclaredField("socketJob").apply { isAccessible = true }
        val signedOut = MessageViewModel()
        // With no saved tokens, the view model's socket job ends on its own.
        waitUntil { (socket.get(signedOut) as Job).isCompleted }
        signedOut.reset()

        // A new view model signs in as me only after the tokens and user id are saved.
        ApiClient.tokenManager!!.apply { saveTokens(me.accessToken, me.refreshToken); saveUserId(me.user.id) }
        val vm = MessageViewModel()
        vm.beginChat(hong.user.id)
        runBlocking { vm.pollChat(hong.user.id) }
        // The first poll holds the newest 30 of 35, oldest first: 红6 to 红35, with more left to
        // load.
        assertEquals((6..35).map { "红$it" }, vm.state.value.currentMessages.map { it.content })
        assertTrue(vm.state.value.hasMore)
        // older puts 红1 to 红5 in front, moves page to 1 and clears hasMore.
        vm.older(hong.user.id)
        waitUntil { vm.state.value.page == 1 && !vm.state.value.isLoading }
        assertEquals((1..35).map { "红$it" }, vm.state.value.currentMessages.map { it.content })
        assertFalse(vm.state.value.hasMore)
        // a newer page replaces the newest messages and keeps the older ones loaded before
        msg(hong, me, "红36")
        runBlocking { vm.pollChat(hong.user.id) }
        assertEquals((1..36).map { "红$it" }, vm.state.value.currentMessages.map { it.content })
        // the socket adds the open chat's new message; another chat's message stays out of it
        val conns = server.hub.javaClass.getDeclaredField("conns").apply { isAccessible = true }.get(server.hub) as List<*>
        waitUntil { conns.any { c -> (c!!.javaClass.getDeclaredField("subscriptions").apply { isAccessible = true }.get(c) as List<*>).isNotEmpty() } }
        send(lan, me, "蓝的消息")
        send(hong, me, "红的实时消息")
        waitUntil { vm.state.value.currentMessages.lastOrNull()?.content == "红的实时消息" }
        // That is the 36 earlier messages plus 红的实时消息; 蓝的消息 was left out.
        assertEquals(37, vm.state.value.currentMessages.size)
        // One byte over 5 × 1024 × 1024 bytes yields the view model's size error.
        vm.sendImage(hong.user.id, PickedImage(ByteArray(5 * 1024 * 1024 + 1), "image/png"))
        waitUntil { vm.state.value.error == "图片不能超过5MB" }
        vm.reset()
    }

    /** Waits for [check] in a chat, kept scrolled to its newest message. */
    private fun seen(app: AppHost, check: () -> Boolean) = app.waitUntil("message shown") {
        // The first node that can scroll to an index is taken as the message list and scrolled by
        // a million pixels, which reaches its end.
        app.nodes().firstOrNull { it.config.contains(SemanticsActions.ScrollToIndex) }?.let { it.config[SemanticsActions.ScrollBy].action?.invoke(0f, 1e6f) }
        app.idle()
        check()
    }

    /**
     * Each round runs 100 ms of main-looper time and then sleeps 10 ms of real time so other
     * threads can progress. The test fails once 15 s of wall time have passed.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
