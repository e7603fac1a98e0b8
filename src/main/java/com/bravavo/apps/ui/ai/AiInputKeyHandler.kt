/*
 * Intercepts key events for the AI input field. It either rewrites the shared TextFieldValue state
 * in place or hands the input, view model and state to send, and returns true to mark the event as
 * consumed.
 */
package com.bravavo.apps.ui.ai

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.bravavo.apps.viewmodel.AiState
import com.bravavo.apps.viewmodel.AiViewModel

internal class AiInputKeyHandler(
    private val input: MutableState<TextFieldValue>,
    private val vm: AiViewModel,
    private val state: State<AiState>,
) {
    operator fun invoke(event: KeyEvent): Boolean {
        var handled = false
        // Enter sends, Ctrl+Enter inserts a newline; ignored while an IME composition is active.
        if (
            event.type == KeyEventType.KeyDown &&
            event.key == Key.Enter &&
            input.value.composition == null
        ) {
            if (event.isCtrlPressed) {
                // Using min and max covers a right-to-left selection, and any selected range is
                // replaced. For example, "abcd" with selection 1..3 becomes "a\nd" with the cursor
                // at 2.
                val start = input.value.selection.min
                val end = input.value.selection.max
                val nextText =
                    input.value.text.substring(0, start) + "\n" + input.value.text.substring(end)
                // A newline that would push the text past 6000 characters is dropped, yet the key
                // still counts as handled.
                if (nextText.length <= 6000) {
                    input.value = TextFieldValue(
                        text = nextText,
                        selection = TextRange(start + 1),
                    )
                }
            } else {
                send(vm, input, state)
            }
            // Both branches consume Enter, including a rejected newline. Key-up and other keys
            // return false.
            handled = true
        }
        return handled
    }
}
