/*
 * Drives an AI chat screen by keeping one AiState in a StateFlow that the UI observes, loading the
 * config, the conversation list and the selected conversation's messages through AiApi. Each
 * action checks the busy and loading flags before it launches in viewModelScope, so list loads,
 * opens and generations don't overlap. generate creates a conversation when none is selected and
 * folds streamed server events into the message list. Its non-cancellable cleanup then stops an
 * interrupted reply, reloads the saved messages and the list, and clears busy. Failures land in
 * state.error, while cancellation is rethrown so coroutines still stop.
 */
package com.bravavo.apps.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravavo.apps.data.api.AiApi
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.model.AiDelta
import com.bravavo.apps.data.model.AiFailure
import com.bravavo.apps.data.model.AiMessage
import com.bravavo.apps.data.model.AiStart
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class AiViewModel : ViewModel() {
    private val api = AiApi()
    private val _state = MutableStateFlow(AiState())
    val state = _state.asStateFlow()
    /**
     * Holds the running generate job so stop, close and onCleared can cancel it.
     */
    private var generation: Job? = null

    init { refresh() }

    fun refresh() {
        // Only busy blocks a refresh; a refresh can still start while loading is set.
        if (_state.value.busy) return; viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // list() also resets paging to page 0, and messages reload only when a
                // conversation is selected.
                val config = api.config(); list(); val currentMessages = _state.value.selected?.let { api.detail(it).messages } ?: emptyList()
                _state.value = _state.value.copy(config = config, messages = currentMessages)
            } catch (error: CancellationException) { throw error } catch (error: Exception) { _state.value = _state.value.copy(error = error.message) } finally { _state.value = _state.value.copy(loading = false) }
        }
    }

    /**
     * Usage is cleared because it described the previously selected conversation.
     */
    fun open(id: Long) { if (_state.value.busy || _state.value.loading) return; viewModelScope.launch { _state.value = _state.value.copy(loading = true, error = null); try { val fresh = api.detail(id); _state.value = _state.value.copy(selected = id, messages = fresh.messages, usage = null) } catch (error: CancellationException) { throw error } catch (error: Exception) { _state.value = _state.value.copy(error = error.message) } finally { _state.value = _state.value.copy(loading = false) } } }
    fun new() { if (_state.value.busy || _state.value.loading) return; _state.value = _state.value.copy(selected = null, messages = emptyList(), usage = null, error = null) }
    /**
     * hasMore stays true only while a page comes back full; for example, page 0 returns 30 items,
     * page 1 returns 12, so hasMore becomes false.
     */
    fun more() { if (_state.value.loading || _state.value.busy) return; viewModelScope.launch { _state.value = _state.value.copy(loading = true); try { val page = _state.value.page + 1; val fresh = api.list(page); _state.value = _state.value.copy(conversations = _state.value.conversations + fresh, page = page, hasMore = fresh.size == 30) } catch (error: CancellationException) { throw error } catch (error: Exception) { _state.value = _state.value.copy(error = error.message) } finally { _state.value = _state.value.copy(loading = false) } } }

    /**
     * Clearing the selection before list() keeps the deleted conversation's messages from staying
     * on screen.
     */
    fun delete(id: Long) { if (_state.value.busy) return; viewModelScope.launch { try { api.delete(id); if (_state.value.selected == id) new(); list() } catch (error: CancellationException) { throw error } catch (error: Exception) { _state.value = _state.value.copy(error = error.message) } } }
    private suspend fun list() { val fresh = api.list(); _state.value = _state.value.copy(conversations = fresh, page = 0, hasMore = fresh.size == 30) }
    /**
     * Runs in the caller's coroutine; the result is applied only if that conversation is still
     * selected, so a late answer can't overwrite another conversation's usage.
     */
    suspend fun refreshUsage(id: Long) {
        try {
            val usage = api.usage(id)
            if (_state.value.selected == id) _state.value = _state.value.copy(usage = usage)
        } catch (error: CancellationException) { throw error } catch (error: Exception) { if (_state.value.selected == id) _state.value = _state.value.copy(usage = null) }
    }
    /** Saves a like (1) or dislike (-1) of a reply with the message on the server. */
    fun feedback(message: AiMessage, value: Int) { viewModelScope.launch { try { val saved = api.feedback(message.id, value); _state.value = _state.value.copy(messages = _state.value.messages.map { if (it.id == saved.id) saved else it }) } catch (error: CancellationException) { throw error } catch (error: Exception) { _state.value = _state.value.copy(error = error.message) } } }
    /**
     * Ignored during a generation, because the running stream already read the flag.
     */
    fun setThinking(thinking: Boolean) { if (!_state.value.busy) _state.value = _state.value.copy(thinking = thinking) }

    fun send(content: String) = generate(content)
    /**
     * A null content asks the server to redo the reply in the selected conversation instead of
     * adding a user message.
     */
    fun regenerate() = generate(null)

    private fun generate(content: String?) {
        val current = _state.value
        // Regenerating needs an existing conversation, while sending may create one.
        if (current.busy || current.loading || !current.config.enabled || (content == null && current.selected == null)) return
        // A send must be non-blank and at most 6000 characters, and it must not have zero
        // remaining turns; unknown usage (null) is allowed.
        if (content != null && (content.isBlank() || content.length > 6000 || current.usage?.remainingTurns == 0L)) return
        // busy is set before the launch, so a second tap returns at once.
        _state.value = _state.value.copy(busy = true, error = null)
        generation = viewModelScope.launch {
            var id = _state.value.selected; var done = false; var failure = false; var attempted = false
            try {
                if (id == null) { id = api.create().id; _state.value = _state.value.copy(selected = id, messages = emptyList()) }
                // Marks that the stream was reached, so cleanup never sends stop when creating the
                // conversation failed.
                attempted = true
                api.stream(id, content, _state.value.thinking) { event, data ->
                    when (event) {
                        "queued" -> _state.value = _state.value.copy(queued = true)
                        "start" -> {
                            val start = ApiClient.json.decodeFromString<AiStart>(data)
                            // A regenerate replaces the assistant message with the same id; a send
                            // appends the new user and assistant messages.
                            val messages = if (content == null) _state.value.messages.map { if (it.id == start.assistantMessage.id) start.assistantMessage else it }
                                else _state.value.messages + listOf(start.userMessage, start.assistantMessage)
                            _state.value = _state.value.copy(messages = messages, queued = false)
                        }
                        "delta", "reasoning" -> {
                            val delta = ApiClient.json.decodeFromString<AiDelta>(data)
                            // Text goes to every assistant message whose status is "generating";
                            // reasoning events grow the reasoning field instead of content.
                            val messages = _state.value.messages.map { message ->
                                if (message.role == "assistant" && message.status == "generating") if (event == "reasoning") message.copy(reasoning = message.reasoning.orEmpty() + delta.content) else message.copy(content = message.content + delta.content) else message
                            }
                            _state.value = _state.value.copy(messages = messages)
                        }
                        "done" -> { done = true; val message = ApiClient.json.decodeFromString<AiMessage>(data); _state.value = _state.value.copy(messages = _state.value.messages.map { item -> if (item.id == message.id) message else item }) }
                        "failure" -> { failure = true; val message = ApiClient.json.decodeFromString<AiFailure>(data).message; _state.value = _state.value.copy(error = message) }
                    }
                }
                // When the stream ends with neither a done nor a failure event, this throws
                // IllegalStateException, which the catch below stores as the error.
                check(done || failure) { "\u8fde\u63a5\u4e2d\u65ad\uff0c\u8bf7\u5237\u65b0\u67e5\u770b\u5df2\u4fdd\u5b58\u7684\u56de\u590d" }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) { _state.value = _state.value.copy(error = error.message) } finally {
                // Read before entering NonCancellable, because isActive there would no longer
                // reflect that stop() cancelled this job.
                val cancelled = !isActive
                // Stop an interrupted generation on the server, then poll briefly until the saved reply settles.
                withContext(NonCancellable) {
                    id?.let { conversationId -> runCatching {
                        // The server is told to stop only for a cancelled stream that had begun
                        // and had not yet finished.
                        if (attempted && !done && !failure && cancelled) api.stop(conversationId)
                        var messages = api.detail(conversationId).messages
                        // Re-reads the messages up to 10 times, 100 ms apart (about one second at
                        // most), while any message still says "generating".
                        repeat(10) { if (messages.any { message -> message.status == "generating" }) { delay(100); messages = api.detail(conversationId).messages } }
                        _state.value = _state.value.copy(messages = messages)
                    } }
                    // A failed list reload is ignored so the cleanup always reaches the busy
                    // reset.
                    runCatching { list() }
                    _state.value = _state.value.copy(busy = false, queued = false)
                }
            }
        }
    }
    fun stop() { generation?.cancel() }
    /**
     * After the scope is cancelled, later launches in this ViewModel no longer run.
     */
    fun close() { generation?.cancel(); viewModelScope.cancel() }
    override fun onCleared() { generation?.cancel(); super.onCleared() }
}
