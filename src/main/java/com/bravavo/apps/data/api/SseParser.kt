/*
 * Turns server-sent event lines into (name, data) callbacks, one for each block that ends in a
 * blank line.
 */
package com.bravavo.apps.data.api

class SseParser(private val event: (String, String) -> Unit) {
    private var name = "message"
    private val data = mutableListOf<String>()
    fun line(raw: String) {
        val s = raw.removeSuffix("\r")
        when {
            // The lines "event: ping", "data: a", "data: b" and "" give event("ping", "a\nb"),
            // while a blank line with no data fires nothing.
            s.isEmpty() -> { if (data.isNotEmpty()) event(name, data.joinToString("\n")); name = "message"; data.clear() }
            s.startsWith("event:") -> name = s.substringAfter(':').trim()
            s.startsWith("data:") -> data += s.substringAfter(':').removePrefix(" ")
        }
    }
}
