/*
 * Serves the AI assistant endpoints with replies that no model produces. The stream and regenerate
 * routes hand the prompt, turn and earlier messages to AiModelStandIn, which returns the whole
 * answer computed from the prompt text. The answer is then cut into six-character pieces and
 * replayed as server-sent events, paced by a fixed settings delay, so the stop, delete and
 * regenerate paths can be exercised.
 */
package stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Replies of the AI assistant: one model slot on the whole server, others wait in line (FIFO);
 * one reply at a time per conversation.
 */
class AiEngine(private val store: Store, private val settings: StubSettings) {
    class Gen(val convId: Long, val userId: Long, val assistantId: Long) {
        @Volatile var stopped = false
        @Volatile var deleted = false
    }

    /** Replies in progress (queued or generating) by conversation id; guarded by the store's lock. */
    val active = HashMap<Long, Gen>()
    private val line = ArrayDeque<Gen>()
    private var owner: Gen? = null
    /** How often each assistant message has been generated, for the stand-in's variants. */
    val generations = HashMap<Long, Int>()

    fun waiting(): Int = synchronized(this) { line.size }
    fun busy(): Boolean = synchronized(this) { owner != null }

    fun stop(convId: Long) { store.tx { active[convId] }?.stopped = true }
    fun stopUser(userId: Long) = store.tx { active.values.filter { it.userId == userId } }.forEach { it.stopped = true; it.deleted = true }

    fun requireEnabled() { if (!settings.aiEnabled) fail(403, "AI 助手尚未启用") }

    /** Waits for the model slot; false when stopped while waiting. */
    private suspend fun acquire(gen: Gen, onQueued: suspend () -> Unit, keepAlive: suspend () -> Unit): Boolean {
        val queued = synchronized(this) { if (owner == null && line.isEmpty()) { owner = gen; false } else { line.addLast(gen); true } }
        if (!queued) return true
        onQueued()
        var waited = 0L
        while (true) {
            synchronized(this) {
                if (gen.stopped) { line.remove(gen); return false }
                if (owner == null && line.firstOrNull() == gen) { line.removeFirst(); owner = gen; return true }
            }
            delay(30); waited += 30
            if (waited % 990 == 0L) keepAlive()
        }
    }

    private fun release(gen: Gen) = synchronized(this) {
        if (owner == gen) owner = null
        line.remove(gen)
    }

    /** Streams one reply as server-sent events; [prompt] etc. feed the stand-in model. */
    suspend fun stream(call: ApplicationCall, gen: Gen, start: AiStartDto, prompt: String, turn: Int, earlier: List<String>, thinking: Boolean) {
        call.response.header(HttpHeaders.CacheControl, "no-cache")
        call.response.header("X-Accel-Buffering", "no")
        call.respondBytesWriter(ContentType.Text.EventStream) {
            suspend fun emit(name: String, data: String) { writeStringUtf8("event: $name\ndata: $data\n\n"); flush() }
            var outcome = "stopped"
            try {
                if (acquire(gen, { emit("queued", "{}") }, { writeStringUtf8(": waiting\n\n"); flush() })) {
                    emit("start", StubJson.encodeToString(AiStartDto.serializer(), start))
                    val variant = store.tx { generations[gen.assistantId] ?: 0 }
                    val answer = AiModelStandIn.answer(prompt, settings.aiModel, turn, variant, earlier)
                    val pieces = (if (thinking) AiModelStandIn.chunks(answer.reasoning).map { "reasoning" to it } else emptyList()) +
                        AiModelStandIn.chunks(answer.reply).map { "delta" to it }
                    for ((kind, piece) in pieces) {
                        if (gen.stopped) break
                        val alive = store.tx {
                            val m = aiMessages[gen.assistantId] ?: return@tx false
                            if (kind == "reasoning") m.reasoning = m.reasoning.orEmpty() + piece else m.content += piece
                            true
                        }
                        if (!alive) { gen.deleted = true; break }
                        emit(kind, StubJson.encodeToString(AiChunkDto.serializer(), AiChunkDto(piece)))
                        delay(settings.aiDelayMillis)
                    }
                    outcome = if (gen.stopped || gen.deleted) "stopped" else "complete"
                }
                val saved = finish(gen, outcome)
                if (saved == null || gen.deleted) emit("failure", StubJson.encodeToString(AiFailureDto.serializer(), AiFailureDto("对话已被删除")))
                else emit("done", StubJson.encodeToString(AiMessageDto.serializer(), saved))
            } catch (e: CancellationException) {
                finish(gen, "stopped"); throw e
            } catch (e: Exception) {
                // The client went away (or writing failed): keep what was generated so far.
                finish(gen, "stopped")
            } finally {
                release(gen)
                store.tx { if (active[gen.convId] === gen) active.remove(gen.convId) }
            }
        }
    }

    /** Saves the final status of the reply (once) and answers it, or null when it is gone. */
    private fun finish(gen: Gen, status: String): AiMessageDto? = store.tx {
        val m = aiMessages[gen.assistantId] ?: return@tx null
        if (m.status == "generating") {
            m.status = status
            convs[m.convId]?.let { touch(it) }
        }
        aiDto(m)
    }
}

fun Store.aiDto(m: AiMsgRec) = AiMessageDto(m.id, m.convId, m.role, m.content, m.status, m.createdAt, m.reasoning, m.feedback)
fun Store.convDto(c: ConvRec) = AiConversationDto(c.id, c.title, c.model, c.updatedAt)
fun Store.touch(c: ConvRec) { c.updatedAt = now(); c.touched = next("aiTouch") }
fun Store.ownConv(id: Long, userId: Long): ConvRec = convs[id]?.takeIf { it.userId == userId } ?: fail(404, "对话不存在")
fun Store.convMessages(id: Long) = aiMessages.values.filter { it.convId == id }

/** /api/v1/ai/... */
fun Route.aiRoutes(app: StubServer) {
    val store = app.store
    val ai = app.ai
    val settings = app.settings
    route("/api/v1/ai") {
        get("/config") { call.ok(AiConfigDto(settings.aiEnabled, settings.aiModel)) }
        get("/conversations") {
            val page = call.pageParam()
            call.ok(store.tx { convs.values.filter { it.userId == call.uid }.sortedByDescending { it.touched }.drop(page * 30).take(30).map { convDto(it) } })
        }
        post("/conversations") {
            ai.requireEnabled()
            call.ok(store.tx {
                val c = ConvRec(next("conversation"), call.uid, "新对话", settings.aiModel, now(), 0)
                touch(c)
                convs[c.id] = c
                convDto(c)
            })
        }
        get("/conversations/{id}") {
            val id = call.pathLong("id")
            call.ok(store.tx { val c = ownConv(id, call.uid); AiDetailDto(convDto(c), convMessages(c.id).map { aiDto(it) }) })
        }
        delete("/conversations/{id}") {
            val id = call.pathLong("id")
            store.tx {
                ownConv(id, call.uid)
                ai.active[id]?.let { it.stopped = true; it.deleted = true }
                convs.remove(id)
                aiMessages.values.removeIf { it.convId == id }
            }
            call.okEmpty()
        }
        post("/conversations/{id}/stop") {
            val id = call.pathLong("id")
            store.tx { ownConv(id, call.uid) }
            ai.stop(id)
            call.okEmpty()
        }
        get("/conversations/{id}/usage") {
            val id = call.pathLong("id")
            val used = store.tx { ownConv(id, call.uid); convMessages(id).count { it.role == "user" } }
            call.ok(AiUsageDto(maxOf(0L, settings.aiTurns.toLong() - used), ai.waiting(), ai.busy()))
        }
        post("/conversations/{id}/stream") {
            val id = call.pathLong("id")
            val thinking = call.query("thinking")?.toBooleanStrictOrNull() ?: true
            ai.requireEnabled()
            val content = call.body<ContentBody>().content
            if (content.isBlank() || content.length > 6000) fail(400, "消息不能为空，且不能超过6000个字符")
            val prompt = content.trim()
            var turn = 0
            var earlier = emptyList<String>()
            val (gen, start) = store.tx {
                val c = ownConv(id, call.uid)
                if (ai.active.containsKey(c.id)) fail(409, "该对话正在生成回复，请稍候")
                val userMessages = convMessages(c.id).filter { it.role == "user" }
                if (userMessages.size >= settings.aiTurns) fail(400, "本对话已达到${settings.aiTurns}轮上限，请新建对话")
                turn = userMessages.size + 1
                earlier = userMessages.map { it.content }
                val u = AiMsgRec(next("aiMessage"), c.id, "user", prompt, "complete", now())
                val a = AiMsgRec(next("aiMessage"), c.id, "assistant", "", "generating", now())
                aiMessages[u.id] = u; aiMessages[a.id] = a
                if (userMessages.isEmpty()) c.title = prompt.replace(Regex("\\s+"), " ").take(30)
                touch(c)
                val gen = AiEngine.Gen(c.id, call.uid, a.id)
                ai.active[c.id] = gen
                gen to AiStartDto(aiDto(u), aiDto(a))
            }
            ai.stream(call, gen, start, prompt, turn, earlier, thinking)
        }
        post("/conversations/{id}/regenerate") {
            val id = call.pathLong("id")
            val thinking = call.query("thinking")?.toBooleanStrictOrNull() ?: true
            ai.requireEnabled()
            var prompt = ""
            var turn = 0
            var earlier = emptyList<String>()
            val (gen, start) = store.tx {
                val c = ownConv(id, call.uid)
                if (ai.active.containsKey(c.id)) fail(409, "该对话正在生成回复，请稍候")
                val all = convMessages(c.id)
                val a = all.lastOrNull { it.role == "assistant" } ?: fail(400, "没有可以重新生成的回复")
                val users = all.filter { it.role == "user" && it.id < a.id }
                val u = users.lastOrNull() ?: fail(400, "没有可以重新生成的回复")
                prompt = u.content; turn = users.size; earlier = users.dropLast(1).map { it.content }
                a.content = ""; a.reasoning = null; a.status = "generating"; a.feedback = 0
                ai.generations[a.id] = (ai.generations[a.id] ?: 0) + 1
                touch(c)
                val gen = AiEngine.Gen(c.id, call.uid, a.id)
                ai.active[c.id] = gen
                gen to AiStartDto(aiDto(u), aiDto(a))
            }
            ai.stream(call, gen, start, prompt, turn, earlier, thinking)
        }
        put("/messages/{id}/feedback") {
            val id = call.pathLong("id")
            val value = call.body<FeedbackValueBody>().feedback
            if (value !in -1..1) fail(400, "反馈只能是 1、-1 或 0")
            call.ok(store.tx {
                val m = aiMessages[id]?.takeIf { it.role == "assistant" && convs[it.convId]?.userId == call.uid } ?: fail(404, "消息不存在")
                m.feedback = value
                aiDto(m)
            })
        }
    }
}
