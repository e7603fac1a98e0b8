/*
 * Renders one chat message inside a column: a role label, then a collapsible reasoning block and a
 * Markdown body for assistant replies, or plain text for user messages, followed by status notes
 * and action buttons. The role and status strings pick what is shown. The shared AiState decides
 * whether regeneration is offered, and the view model receives the regenerate click.
 */
package com.bravavo.apps.ui.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.bravavo.apps.data.model.AiMessage
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.Markdown
import com.bravavo.apps.ui.theme.TextLight
import com.bravavo.apps.viewmodel.AiState
import com.bravavo.apps.viewmodel.AiViewModel

internal class AiMessageContent(
    private val message: AiMessage,
    private val vm: AiViewModel,
    private val clipboard: ClipboardManager,
    private val state: State<AiState>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope): Unit = scope.run {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = if (message.role == "user") "你" else "AI 助手",
                style = MaterialTheme.typography.labelMedium,
            )
            // Read once into a local so the isNullOrEmpty check lets it be passed to Text as a
            // non-null String.
            val reasoning = message.reasoning
            if (message.role == "assistant" && !reasoning.isNullOrEmpty()) {
                // Reasoning starts expanded and resets when the message changes.
                var expanded by remember(message.id) { mutableStateOf(true) }
                TextButton(onClick = { expanded = !expanded }) {
                    // While generating with no body text yet, the toggle reads as thinking in
                    // progress. Otherwise it shows the fixed reasoning heading.
                    Text(
                        if (message.status == "generating" && message.content.isEmpty()) {
                            "正在思考…"
                        } else {
                            "思考过程"
                        },
                    )
                }
                if (expanded) {
                    Text(
                        text = reasoning,
                        color = TextLight,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (message.role == "assistant") {
                Markdown(
                    message.content.ifEmpty {
                        when {
                            message.status == "generating" &&
                                !reasoning.isNullOrEmpty() -> "等待正文…"
                            message.status == "generating" -> "模型正在生成…"
                            else -> "未生成回复"
                        }
                    },
                )
            } else {
                Text(message.content)
            }
            // These notes do not depend on role and appear below the body.
            if (message.status == "stopped") Text("已停止生成")
            if (message.status == "error") ErrorText("回复未完整生成")
            // Compared by id against the newest message in state. An empty list gives null and
            // hides the button; busy, loading or a disabled config also hide it.
            val last = state.value.messages.lastOrNull()
            // Only the latest finished assistant reply can be regenerated.
            if (
                message.role == "assistant" &&
                last != null &&
                message.id == last.id &&
                message.status != "generating" &&
                !state.value.busy &&
                !state.value.loading &&
                state.value.config.enabled
            ) {
                TextButton(onClick = vm::regenerate) { Text("↻ 重新生成") }
            }
            if (message.role == "assistant" && message.content.isNotEmpty()) {
                // Copies the raw content string, so Markdown markup is kept rather than the
                // rendered text.
                TextButton(
                    onClick = { clipboard.setText(AnnotatedString(message.content)) },
                ) { Text("复制") }
            }
        }
    }
}
