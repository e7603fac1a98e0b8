/*
 * Shows a one-to-one chat with a friend, driven by the state flow of MessageViewModel. Keyed
 * effects start the chat and poll it, mark the newest incoming message as read while the screen is
 * resumed, and scroll down when a new last message appears. The input row builds a draft of at
 * most 5000 characters, and emoji picks are inserted at the current selection. Sending passes the
 * trimmed draft to the view model, and the field is cleared only through the callback it is given.
 * Deleting works in two steps: pendingDeleteId holds the chosen message until the confirm dialog
 * at the end is accepted or dismissed.
 */
package com.bravavo.apps.ui.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bravavo.apps.ui.shared.Confirm
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.OfficeHeader
import com.bravavo.apps.ui.shared.rememberImagePicker
import com.bravavo.apps.viewmodel.MessageViewModel
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import coil3.compose.AsyncImage
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.model.Message
import com.bravavo.apps.ui.theme.CoffeeDark
import com.bravavo.apps.ui.theme.TextDark
import com.bravavo.apps.ui.theme.TextLight
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun ChatScreen(friendId: Long, friendName: String, messageViewModel: MessageViewModel, onBack: () -> Unit) {
    val state by messageViewModel.state.collectAsState()
    // The draft and the emoji panel are remembered per friendId, so switching friends resets both.
    var textField by remember(friendId) { mutableStateOf<TextFieldValue>(TextFieldValue()) }
    var showEmoji by remember(friendId) { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lifecycle state is collected as state so the read effect restarts when the screen moves
    // into or out of RESUMED.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val chatMessages = state.currentMessages
    // This is the highest id among the friend's messages, or null when there are none. For
    // example, with incoming ids 4 and 9 it is 9, and a new incoming message 12 changes the effect
    // key and triggers a new read attempt.
    val latestIncomingId = chatMessages
        .filter { it.senderId == friendId }
        .maxOfOrNull { it.id }
    // This is not keyed on friendId, and any non-null value shows the confirm dialog below.
    val pendingDeleteId = remember { mutableStateOf<Long?>(null) }

    // A change to any key cancels a running retry loop and starts a new one, so only the current
    // latest id is retried.
    LaunchedEffect(friendId, latestIncomingId, lifecycleState) {
        // Mark the latest incoming message as read while the screen is resumed,
        // retrying every few seconds if it fails.
        if (latestIncomingId == null || !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        // It starts at zero so the first attempt happens at once, and each failure sets it to 3000
        // ms.
        var delayMs = 0L
        while (isActive) {
            if (delayMs > 0) delay(delayMs)
            try {
                messageViewModel.markRead(friendId, latestIncomingId)
                return@LaunchedEffect
            } catch (ex: CancellationException) {
                // Cancellation is rethrown so that a key change or leaving the composition ends
                // the loop instead of being counted as a failure and retried.
                throw ex
            } catch (_: Exception) {
                delayMs = 3_000L
            }
        }
    }
    // This effect is keyed only on friendId, so beginChat runs once per friend before polling
    // starts, and the loop stops when the screen leaves or the friend changes.
    LaunchedEffect(friendId) {
        messageViewModel.beginChat(friendId)
        // Poll for new messages every two seconds while the chat is shown.
        while (isActive) {
            messageViewModel.pollChat(friendId)
            delay(2_000)
        }
    }
    val listState = rememberLazyListState()
    val pickImage = rememberImagePicker { picked ->
        picked?.let { messageViewModel.sendImage(friendId, it) }
    }

    // This runs only when the id of the last message changes, not on every change to the list.
    LaunchedEffect(chatMessages.lastOrNull()?.id) {
        if (chatMessages.isNotEmpty()) {
            // Index 0 is the "load older" item, so the last message sits at index size.
            listState.animateScrollToItem(chatMessages.size)
        }
    }

    // imePadding keeps the input row above the on-screen keyboard.
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        OfficeHeader(friendName, onBack)
        ErrorText(state.error)
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This item is always emitted, even when it is empty, so the messages always start at
            // index 1 and the scroll offset stays right.
            item {
                if (state.hasMore) {
                    TextButton(onClick = { messageViewModel.older(friendId) }, enabled = !state.isLoading) { Text("加载更早消息") }
                }
            }
            // Rows are keyed by message id so they keep their identity across polls; any sender
            // other than the friend counts as me, and only those messages get a delete action.
            items(chatMessages, key = { it.id }) { message ->
                ChatMessageItem(
                    message = message,
                    isMe = message.senderId != friendId,
                    onDelete = if (message.senderId != friendId) {
                        { pendingDeleteId.value = message.id }
                    } else null
                )
            }
        }
        if (showEmoji) {
            // The 30 emojis are chunked by 6 into five rows, and weight(1f) gives each button an
            // equal width.
            val emojis = listOf("😀", "😂", "🤣", "😊", "😍", "🤔", "😎", "😢", "😅", "🥳", "🙃", "😴", "👍", "👎", "👏", "🙌", "🙏", "🤝", "❤️", "🎉", "🔥", "✨", "☕", "🤖", "👀", "💡", "✅", "🚀", "👋", "💪")
            Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                Column(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
                    emojis.chunked(6).forEach { row ->
                        Row(modifier = Modifier.fillMaxWidth()) {
                            row.forEach { emoji ->
                                TextButton(
                                    onClick = {
                                        val start = textField.selection.min
                                        val end = textField.selection.max
                                        val newText = textField.text.replaceRange(start, end, emoji)
                                        if (newText.length <= 5000) {
                                            // The caret is placed after the inserted emoji, so
                                            // with length 2 in UTF-16 it moves to 3; if the result
                                            // would exceed 5000 characters the text stays the
                                            // same, but the panel still closes.
                                            textField = TextFieldValue(
                                                text = newText,
                                                selection = TextRange(start + emoji.length)
                                            )
                                        }
                                        showEmoji = false
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = !state.sending,
                                    contentPadding = PaddingValues(0.dp)
                                ) { Text(emoji, style = MaterialTheme.typography.titleLarge) }
                            }
                        }
                    }
                }
            }
        }
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = textField,
                onValueChange = { if (!state.sending && it.text.length <= 5000) textField = it },
                modifier = Modifier.weight(1f),
                label = { Text("消息") }
            )
            Column {
                TextButton(onClick = { showEmoji = !showEmoji }, enabled = !state.sending) { Text("😊") }
                TextButton(onClick = pickImage, enabled = !state.sending) { Text("图片") }
                // The trimmed text is sent, and the field is cleared only when sendMessage calls
                // the given callback, so the draft stays otherwise; the button is enabled only for
                // non-blank text.
                Button(
                    onClick = { messageViewModel.sendMessage(friendId, textField.text.trim()) { textField = TextFieldValue() } },
                    enabled = !state.sending && textField.text.isNotBlank()
                ) { Text(if (state.sending) "发送中" else "发送") }
            }
        }
    }
    // The dialog is drawn outside the column; dismissing clears the pending id, and confirming
    // deletes the message first and then clears it.
    if (pendingDeleteId.value != null) {
        Confirm(
            "删除这条消息？",
            { pendingDeleteId.value = null },
            {
                // The non-null assertion relies on the check above, since the value is cleared
                // only after the delete call.
                messageViewModel.deleteMessage(pendingDeleteId.value!!, friendId)
                pendingDeleteId.value = null
            }
        )
    }
}

/** One chat bubble: text or image, mine on the right; only my messages offer delete. */
@Composable
private fun ChatMessageItem(message: Message, isMe: Boolean, onDelete: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isMe) Alignment.End else Alignment.Start) {
        Surface(color = if (isMe) CoffeeDark else Color.White, contentColor = if (isMe) Color.White else TextDark, shape = RoundedCornerShape(14.dp)) {
            // For content type "IMAGE", content is turned into a URL by ApiClient.imageUrl; any
            // other type is shown as plain text.
            if (message.contentType == "IMAGE") AsyncImage(ApiClient.imageUrl(message.content), "聊天图片", Modifier.padding(4.dp).widthIn(max = 220.dp).heightIn(max = 240.dp))
            else Text(message.content, Modifier.widthIn(max = 280.dp).padding(horizontal = 12.dp, vertical = 8.dp))
        }
        // The first 16 characters of an ISO-style timestamp cover the date, hours and minutes, and
        // the T separator is swapped for a space.
        Text(message.createdAt.take(16).replace('T', ' '), color = TextLight, style = MaterialTheme.typography.labelSmall)
        if (onDelete != null) TextButton(onDelete, content = ChatScreenSingletons.deleteMessageLabel)
    }
}
