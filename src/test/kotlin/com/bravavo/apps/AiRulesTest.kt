/*
 * Drives AiViewModel against a StubServer under Robolectric and checks its rules for sending,
 * stopping and regenerating replies, and also feeds SseParser raw lines directly. Each view-model
 * test calls model() to get a fresh server, a signed-in user and a loaded view model. It then
 * polls the view model's state and the server's store with until(), which advances the main looper
 * while network calls run on real threads. The parser test never starts a server.
 */
package com.bravavo.apps

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.api.SseParser
import com.bravavo.apps.util.TokenManager
import com.bravavo.apps.viewmodel.AiViewModel
import com.russhwolf.settings.SharedPreferencesSettings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.LoginDto
import stub.StubServer
import stub.StubSettings
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AiRulesTest {
    private lateinit var server: StubServer
    private lateinit var alice: LoginDto

    /**
     * The parser test never calls model(), so the server may not exist and is stopped only if it
     * was created.
     */
    @After fun stop() { if (::server.isInitialized) server.stop() }

    /**
     * ApiClient's base URL and token manager are shared statics, so they are set before
     * AiViewModel() is built. The view model is returned only once its first load has finished
     * (loading false), so every test starts from a loaded state.
     */
    private fun model(settings: StubSettings): AiViewModel {
        server = StubServer(settings).start()
        alice = server.user("a@x.cn", "Alice")
        ApiClient.baseUrl = server.baseUrl
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("t", 0)
        ApiClient.tokenManager = TokenManager(SharedPreferencesSettings(prefs)).apply { saveTokens(alice.accessToken, alice.refreshToken) }
        return AiViewModel().also { vm -> until("config") { !vm.state.value.loading } }
    }

    /**
     * Each pass advances the main looper's clock by 20 ms and sleeps 10 ms of real time so network
     * threads can progress. After 20 s of wall-clock time the assertion fails, with [what] as its
     * message.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue(what, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    @Test
    fun sseParserDispatchesEventsOnBlankLines() {
        val got = mutableListOf<Pair<String, String>>()
        val parser = SseParser { event, data -> got += event to data }
        // Trace: the comment line is ignored, and the first blank line gives ("start", json).
        // "data:one" and "data:  two" lose one space after the colon and join as "one\n two". "\r"
        // counts as a blank line and, with no event line, gives "message". "done" has no data, so
        // nothing is dispatched. " delta " is trimmed and the trailing \r of "x" is dropped.
        listOf(": waiting", "event: start", "data: {\"a\":1}", "", "data:one", "data:  two", "\r", "event: done", "", "event:  delta ", "data: x\r")
            .forEach(parser::line)
        // The last event has no blank line after it, so it is dispatched only here.
        parser.line("")
        assertEquals(listOf("start" to "{\"a\":1}", "message" to "one\n two", "delta" to "x"), got)
    }

    @Test
    fun sendSkipsBlankOverLongAndZeroTurnTexts() {
        // With one allowed turn, blank text and text of 6001 characters are refused before any
        // request: busy never turns true and no conversation is stored.
        val vm = model(StubSettings(aiTurns = 1))
        vm.send(" \n ")
        vm.send("长".repeat(6001))
        assertFalse(vm.state.value.busy)
        assertTrue(server.store.tx { convs.isEmpty() })

        // Exactly 6000 characters is accepted and uses the only turn.
        vm.send("长".repeat(6000))
        until("reply") { !vm.state.value.busy }
        // The usage is fetched for the selected conversation, and with no turns left a further
        // send is refused at once.
        runBlocking { vm.refreshUsage(vm.state.value.selected!!) }
        assertEquals(0L, vm.state.value.usage!!.remainingTurns)
        vm.send("再问")
        assertFalse(vm.state.value.busy)
        // Regenerating is no new turn.
        vm.regenerate()
        until("regenerated") { !vm.state.value.busy }
        // One stored AI message comes from the sent turn and one from the regeneration; the newest
        // reply carries the stub's marker for a second answer.
        assertEquals(2, server.store.tx { aiMessages.size })
        assertTrue(vm.state.value.messages.last().content.startsWith("（第 2 次回答）"))
    }

    @Test
    fun stopOnlyAStartedStreamAndSettleOnTheSavedReply() {
        // The 150 ms delay keeps the stream open long enough for stop() to act. Waiting for
        // reasoning text shows that the stream has started.
        val vm = model(StubSettings(aiDelayMillis = 150))
        vm.send("一")
        until("reasoning") { vm.state.value.messages.any { !it.reasoning.isNullOrEmpty() } }
        vm.stop()
        until("stopped") { !vm.state.value.busy }
        assertEquals("stopped", vm.state.value.messages.last().status)
        // Both the local message and the stored record end as "stopped".
        assertEquals("stopped", server.store.tx { aiMessages.values.last().status })

        // The same user's other device regenerates the reply; a send here is refused before its
        // stream starts, and must not stop that reply.
        val other = thread { server.post("/api/v1/ai/conversations/${vm.state.value.selected}/regenerate?thinking=false", alice, "") }
        // Sending starts only once the store shows the other device's reply generating, so the
        // refusal is certain.
        until("other device") { server.store.tx { aiMessages.values.last().status == "generating" } }
        vm.send("二")
        until("refused") { !vm.state.value.busy }
        assertEquals("该对话正在生成回复，请稍候", vm.state.value.error)
        other.join()
        // The other device's reply still completes, so the refused send did not stop it.
        assertEquals("complete", server.store.tx { aiMessages.values.last().status })
    }
}
