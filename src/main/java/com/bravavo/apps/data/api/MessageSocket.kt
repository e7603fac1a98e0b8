/*
 * Opens a websocket to the API base URL, speaks STOMP over it, and passes each MESSAGE body,
 * decoded as a Message, to the caller until the incoming channel ends.
 */
package com.bravavo.apps.data.api

import com.bravavo.apps.data.model.Message
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

class MessageSocket {
    // Listens for user messages over STOMP on a websocket until the server closes the connection.
    suspend fun listen(token: String, onReady: suspend () -> Unit = {}, onMessage: (Message) -> Unit) {
        // A new client is made for each call, and the outer finally closes it however listen ends.
        val client = HttpClient { install(WebSockets) }
        try {
            val url = ApiClient.baseUrl.replaceFirst("http", "ws") + "/ws/websocket"
            client.webSocket(url) {
                // STOMP frames end with a NUL byte, and the heart-beat header matches the 10 s
                // beat sent below.
                send(Frame.Text("CONNECT\naccept-version:1.2\nAuthorization:Bearer $token\nheart-beat:10000,10000\n\n\u0000"))
                val out = mutableListOf<Pair<String, String>>()
                val parser = StompParser { command, body -> out.add(command to body) }
                // Sends a bare newline every 10 s as the STOMP heartbeat.
                val beat = launch { while (isActive) { delay(10_000); send(Frame.Text("\n")) } }
                // The finally stops the heartbeat when the channel closes or a handler throws.
                try {
                    for (frame in incoming) {
                        if (frame is Frame.Text) {
                            parser.accept(frame.readText())
                            // One text frame may hold several STOMP frames; copying the list and
                            // then clearing it handles each parsed frame once.
                            val batch = out.toList(); out.clear()
                            for ((command, body) in batch) when (command) {
                                "CONNECTED" -> {
                                    send(Frame.Text("SUBSCRIBE\nid:labapps-messages\ndestination:/user/queue/messages\nack:auto\n\n\u0000"))
                                    onReady()
                                }
                                "RECEIPT" -> onReady()
                                "MESSAGE" -> onMessage(ApiClient.json.decodeFromString<Message>(body))
                                "ERROR" -> error("实时消息连接失败")
                            }
                        }
                    }
                } finally { beat.cancel() }
            }
        } finally { client.close() }
    }
}
