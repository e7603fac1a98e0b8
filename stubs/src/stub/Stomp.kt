package stub

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * STOMP 1.2 over a WebSocket at /ws/websocket, just enough for the app's MessageSocket: CONNECT
 * with a bearer token, SUBSCRIBE to /user/queue/messages, and MESSAGE frames pushed for each chat
 * message sent or received by the user.
 */
class StompHub(private val store: Store) {
    private class Conn(val session: DefaultWebSocketServerSession, val userId: Long) {
        val subscriptions = CopyOnWriteArrayList<String>()
    }

    private val conns = CopyOnWriteArrayList<Conn>()
    private val messageIds = AtomicLong()

    suspend fun push(userIds: List<Long>, json: String) {
        for (c in conns) {
            if (c.userId !in userIds) continue
            for (sub in c.subscriptions) {
                val frame = "MESSAGE\ndestination:$DESTINATION\nsubscription:$sub\nmessage-id:${messageIds.incrementAndGet()}\ncontent-type:application/json\n\n$json\u0000"
                runCatching { c.session.send(Frame.Text(frame)) }
            }
        }
    }

    /** Closes every socket of the user (signed out, disabled or deleted). */
    suspend fun closeUser(userId: Long) {
        for (c in conns.filter { it.userId == userId }) {
            conns.remove(c)
            runCatching { c.session.close(CloseReason(CloseReason.Codes.NORMAL, "session ended")) }
        }
    }

    fun install(route: Route) = route.webSocket("/ws/websocket") {
        var conn: Conn? = null
        val buffer = StringBuilder()
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                buffer.append(frame.readText())
                if (buffer.length > 256 * 1024) { sendError("frame too large"); return@webSocket }
                while (true) {
                    val end = buffer.indexOf("\u0000")
                    if (end < 0) break
                    val raw = buffer.substring(0, end).replace("\r\n", "\n").trimStart('\n', '\r')
                    buffer.delete(0, end + 1)
                    if (raw.isBlank()) continue
                    val head = raw.substringBefore("\n\n")
                    val lines = head.split('\n')
                    val command = lines[0].trim()
                    // Header values are used as received, so escapes such as \n and \c are not
                    // decoded, and for a repeated header the last entry wins; STOMP 1.2 decodes
                    // these escapes in frames other than CONNECT and keeps only the first entry of
                    // a repeated header.
                    val headers = lines.drop(1).filter { ':' in it }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                    when (command) {
                        "CONNECT", "STOMP" -> {
                            val token = (headers["authorization"] ?: headers["passcode"])?.let { if (it.startsWith("Bearer ", true)) it.substring(7).trim() else it.trim() }
                            val user = try { store.tx { authenticate(token) } } catch (e: ApiError) { sendError(e.message); return@webSocket }
                            conn = Conn(this, user.id).also { conns += it }
                            send(Frame.Text("CONNECTED\nversion:1.2\nheart-beat:0,0\n\n\u0000"))
                        }
                        "SUBSCRIBE" -> {
                            val c = conn ?: run { sendError("not connected"); return@webSocket }
                            val dest = headers["destination"].orEmpty()
                            if (dest != DESTINATION) { sendError("unknown destination $dest"); return@webSocket }
                            c.subscriptions += headers["id"] ?: "0"
                            receipt(headers)
                        }
                        "UNSUBSCRIBE" -> { conn?.subscriptions?.remove(headers["id"]); receipt(headers) }
                        "DISCONNECT" -> { receipt(headers); return@webSocket }
                        "SEND", "ACK", "NACK", "BEGIN", "COMMIT", "ABORT" -> receipt(headers)
                        else -> { sendError("unknown command $command"); return@webSocket }
                    }
                }
            }
        } finally {
            conn?.let { conns.remove(it) }
        }
    }

    private suspend fun DefaultWebSocketServerSession.receipt(headers: Map<String, String>) {
        headers["receipt"]?.let { send(Frame.Text("RECEIPT\nreceipt-id:$it\n\n\u0000")) }
    }

    private suspend fun DefaultWebSocketServerSession.sendError(message: String) {
        runCatching { send(Frame.Text("ERROR\nmessage:${message.replace('\n', ' ')}\ncontent-type:text/plain\n\n$message\u0000")) }
        runCatching { close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, message.take(30))) }
    }

    companion object { const val DESTINATION = "/user/queue/messages" }
}
