package com.bravavo.apps.data.api

internal class StompParser(private val event: (String, String) -> Unit) {
    private var buffer = ""
    fun accept(text: String) {
        buffer += text
        // Checked after appending, so an oversized chunk throws but stays buffered.
        require(buffer.length <= 131_072) { "消息帧过长" }
        // STOMP frames end with a NUL byte; emit each complete frame as (command, body)
        while (buffer.contains('\u0000')) {
            val index = buffer.indexOf('\u0000')
            // Strip leading newlines, such as heart-beats, so the command is the first line.
            val frame = buffer.substring(0, index).trimStart('\r', '\n').replace("\r\n", "\n")
            buffer = buffer.substring(index + 1)
            if (frame.isBlank()) continue
            val head = frame.substringBefore('\n'); val body = frame.substringAfter("\n\n", "")
            event(head, body)
        }
    }
}
