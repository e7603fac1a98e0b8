/*
 * Renders the AI assistant chat screen from AiViewModel's state flow. Each recomposition rebuilds
 * the header, the optional history panel, the message list and the input area from that state, and
 * user actions go back to the view model. The draft text, the history toggle and the pending
 * deletion are local remembered state, while conversations and messages live only in the view
 * model's state. Effects keep the list on the newest message and poll usage while a conversation
 * is selected. The IME send action and the send button both go through the top-level send
 * function.
 */
package com.bravavo.apps.ui.ai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bravavo.apps.viewmodel.AiState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppIcon
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.Confirm
import com.bravavo.apps.ui.shared.EmptyPanel
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.IconAction
import com.bravavo.apps.ui.shared.OfficeHeader
import com.bravavo.apps.ui.theme.CoffeeDark
import com.bravavo.apps.ui.theme.TextDark
import com.bravavo.apps.ui.theme.TextLight
import com.bravavo.apps.ui.theme.WarmGray
import com.bravavo.apps.viewmodel.AiViewModel
import kotlinx.coroutines.delay

@Composable
fun AiScreen(vm: AiViewModel) {
    // The State object is kept alongside the delegate so send and AiInputKeyHandler can read
    // state.value when they are invoked, not a snapshot captured at composition.
    val state = vm.state.collectAsState()
    val s by state
    // The draft is held as a MutableState rather than a delegate so it can be handed to send and
    // the key handler, which read and clear it.
    val input = remember { mutableStateOf(TextFieldValue("")) }
    // This is the id of the conversation waiting for delete confirmation; a non-null value shows
    // the Confirm dialog at the end of the screen.
    var pendingDeleteId by remember { mutableStateOf<Long?>(null) }
    var showHistory by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()
    DisposableEffect(vm) { AiStopOnDispose(vm) }
    // LaunchedEffect compares keys by equality, so this reruns whenever the last message changes,
    // such as when a new message is appended, and jumps to its index.
    LaunchedEffect(s.messages.lastOrNull()) {
        if (s.messages.isNotEmpty()) {
            listState.scrollToItem(s.messages.lastIndex)
        }
    }

     // A change in selection or busy cancels the old loop and starts a new one: it refreshes at
     // once, then every 10 seconds. A null selection ends polling, and finishing a reply flips
     // busy, which triggers an immediate refresh.
     LaunchedEffect(s.selected, s.busy) {
         val id = s.selected ?: return@LaunchedEffect
         vm.refreshUsage(id)
         while (true) {
             delay(10_000)
             vm.refreshUsage(id)
         }
     }

    fun send() = send(vm, input, state)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        OfficeHeader("AI 助手") {
            IconAction("历史会话", AppSymbol.History, enabled = !s.busy) { showHistory = !showHistory }
            // Starting a new conversation also discards the draft, so text typed for the old one
            // is not sent into the new one.
            IconAction("新建对话", AppSymbol.Plus, enabled = !s.busy && !s.loading) {
                vm.new(); input.value = TextFieldValue("")
            }
            IconAction("刷新模型与对话", AppSymbol.Refresh, enabled = !s.busy && !s.loading) { vm.refresh() }
        }

        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(start = 20.dp, end = 20.dp, bottom = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(AppSymbol.Ai, modifier = Modifier.size(13.dp), tint = CoffeeDark)
            // While the model name is blank, a connecting message stands in its place.
            Text(
                text = s.config.model.ifBlank { "正在连接模型服务" },
                color = TextLight,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The history panel is a plain scrolling Column capped at 200dp, so every loaded
        // conversation is composed, and hasMore pages are added by more().
        if (showHistory) Column(Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
            s.conversations.forEach { c ->
                Row {
                    // Opening a conversation clears the draft and closes the panel. It is disabled
                    // while busy or loading so the visible messages cannot switch mid-request.
                    TextButton(onClick = { vm.open(c.id); input.value = TextFieldValue(""); showHistory = false }, modifier = Modifier.weight(1f), enabled = !s.busy && !s.loading) {
                        Text((if (s.selected == c.id) "• " else "") + c.title, maxLines = 1)
                    }
                    // This only records the id; deletion happens after the Confirm dialog is
                    // accepted.
                    TextButton(onClick = { pendingDeleteId = c.id }, enabled = !s.busy, content = AiScreenSingletons.deleteLabel)
                }
            }
            if (s.hasMore) TextButton(onClick = { vm.more() }, enabled = !s.loading && !s.busy, content = AiScreenSingletons.loadMoreLabel)
            if (s.conversations.isEmpty()) Text("暂无历史会话", Modifier.padding(12.dp))
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The placeholder shows only with no messages: a progress bar while loading, otherwise
            // an empty panel whose hint depends on whether the assistant is enabled.
            if (s.messages.isEmpty()) item {
                if (s.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                else EmptyPanel("AI 助手", if (s.config.enabled) "输入问题开始对话" else "AI 助手尚未启用", AppSymbol.Ai)
            }
            // Keying items by message id keeps each row's identity stable as messages are
            // appended; idx is the message's position, found by indexOf.
            items(s.messages, key = { it.id }) { m ->
                val idx = s.messages.indexOf(m); val role = m.role
                // A reply counts as answered unless it is the last message while busy. With four
                // messages and busy set, index 3 is still streaming and gets no actions, while
                // index 1 does.
                val answered = role == "assistant" && (
                    idx < s.messages.lastIndex || !s.busy
                )
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (role == "user") Alignment.End else Alignment.Start) {
                    // User bubbles are dark with a 4dp top-start corner; assistant bubbles are
                    // white with a light border and a 4dp top-end corner. Both take 90% of the
                    // width.
                    Surface(color = if (role == "user") CoffeeDark else Color.White, shape = RoundedCornerShape(if (role == "user") 4.dp else 14.dp, if (role == "user") 14.dp else 4.dp, 14.dp, 14.dp), border = if (role == "user") null else BorderStroke(1.dp, Color(0xFFEDE5D8)), tonalElevation = 0.dp, modifier = Modifier.fillMaxWidth(.9f)) {
                        Column(Modifier.padding(13.dp, 10.dp),verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            if (role == "assistant") AppIcon(AppSymbol.Ai, modifier = Modifier.size(13.dp), tint = if (role == "user") Color.White else CoffeeDark)
                            // An assistant reply's reasoning shows above its text, small and light.
                            val reasoning = m.reasoning
                            if (role == "assistant" && !reasoning.isNullOrEmpty()) {
                                Text("思考过程", color = TextLight, fontSize = 11.sp)
                                Text(reasoning, color = TextLight, style = MaterialTheme.typography.bodySmall)
                            }
                            // Blank content shows the thinking placeholder only on the last
                            // message during a request; any other blank message shows the no-reply
                            // text.
                            Text(m.content.ifBlank { if (s.busy && idx == s.messages.lastIndex) "思考中…" else "无回复" }, color = if (role == "user") Color.White else TextDark, fontSize = 13.sp, lineHeight = 19.82.sp)
                        }
                    }
                    // Feedback, retry and copy appear only for finished assistant replies with
                    // visible text.
                    if (answered && m.content.isNotBlank()) Row(modifier = Modifier.fillMaxWidth(.9f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Feedback 1 is a like and -1 a dislike. Each label reads as chosen when
                        // m.feedback already holds its value, and the tap passes that value to
                        // vm.feedback.
                        Text(if (m.feedback == 1) "已赞" else "赞", color = if (m.feedback == 1) CoffeeDark else TextLight, fontSize = 11.sp, modifier = Modifier.clickable { vm.feedback(m, 1) })
                        Text(if (m.feedback == -1) "已踩" else "踩", color = if (m.feedback == -1) Color(0xFFB45309) else TextLight, fontSize = 11.sp, modifier = Modifier.clickable { vm.feedback(m, -1) })
                        // regenerate() always redoes the latest reply, so only that one offers it.
                        if (idx == s.messages.lastIndex) Text("重试", color = TextLight, fontSize = 11.sp, modifier = Modifier.clickable { vm.regenerate() })
                        // Only the reply text is copied; the reasoning shown above it is left out.
                        Text("复制", color = TextLight, fontSize = 11.sp, modifier = Modifier.clickable { clipboard.setText(AnnotatedString(m.content)) })
                    }
                }
            }
        }

        Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp, 12.dp)) {
            ErrorText(s.error)
            if (s.queued) Text("AI 正在排队，可停止等待。")
            // A waiting count takes precedence over the busy flag. With waiting 2 the line ends
            // with " · 2 个请求等待", and busy alone adds the model-busy note.
            s.usage?.let { u ->
                val extra = when {
                    u.waiting > 0 -> " · ${u.waiting} 个请求等待"
                    u.busy -> " · 模型繁忙"
                    else -> ""
                }
                Text("本会话剩余 ${u.remainingTurns} 轮$extra", style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips are opposite views of the single thinking flag, so exactly one is
                // always selected.
                FilterChip(selected = s.thinking, onClick = { vm.setThinking(true) }, label = { Text("深度思考") }, enabled = !s.busy && s.config.enabled)
                FilterChip(selected = !s.thinking, onClick = { vm.setThinking(false) }, label = { Text("快速回复") }, enabled = !s.busy && s.config.enabled)
            }
            // An edit that would exceed 6000 characters is rejected whole rather than truncated.
            // Pasting 20 characters into 5990 leaves the field unchanged.
            OutlinedTextField(
                input.value, { if (it.text.length <= 6000) input.value = it },
                Modifier.fillMaxWidth().onPreviewKeyEvent(AiInputKeyHandler(input, vm, state)::invoke),
                enabled = !s.busy && !s.loading && s.config.enabled,
                placeholder = { Text("输入问题") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                // 输入法的发送键
                keyboardActions = KeyboardActions(onSend = { send() }),
                maxLines = 5,
                minLines = 2,
                // 14dp 圆角
                shape = RoundedCornerShape(14.dp),
                // 聚焦时白底，未聚焦时浅灰底
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = WarmGray, focusedBorderColor = CoffeeDark, unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant),
            )
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "回车发送 · Ctrl+回车换行",
                    Modifier.weight(1f),
                    TextLight,
                    fontSize = 10.sp,
                )
                // While busy the button stops the request, and its label depends on whether the
                // request is still queued. Otherwise, send is enabled only with non-blank text, no
                // usage or remaining turns not zero, not loading, and the assistant enabled.
                if (s.busy) Button(onClick = { vm.stop() }) { ActionLabel(if (s.queued) "停止等待" else "停止生成", AppSymbol.Stop) }
                else Button(onClick = { send() }, enabled = input.value.text.isNotBlank() && (s.usage == null || (s.usage?.remainingTurns != 0L)) && !s.loading && s.config.enabled) { Text("发送") }
            }
            // The counter shows the same 6000 limit that onValueChange enforces.
            Text("${input.value.text.length}/6000 · AI回复可能有误，请自行核实。", color = TextLight, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Accepting deletes the recorded conversation and then clears the id, which removes the
    // dialog; dismissing only clears it.
    if (pendingDeleteId != null) Confirm("删除对话及全部消息？此操作无法撤销。", { pendingDeleteId = null }) { vm.delete(pendingDeleteId!!); pendingDeleteId = null }
}

/**
 * Guards run in order on state read at call time: blank text, zero remaining turns, then busy,
 * loading or disabled. The draft is cleared only when a message is actually sent, so a blocked
 * send keeps it. The text is trimmed, so "  hi " is sent as "hi".
 */
internal fun send(vm: AiViewModel, input: MutableState<TextFieldValue>, state: State<AiState>) {
    val s = state.value
    val text = input.value.text
    if (text.isBlank()) return
    if (s.usage?.remainingTurns == 0L) return
    if (!s.busy && !s.loading && s.config.enabled) { vm.send(input.value.text.trim()); input.value = TextFieldValue("") }
}
