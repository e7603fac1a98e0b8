/*
 * Draws one chat message from an untyped item list as a full-width card. The view model, clipboard
 * and screen state are handed to AiMessageContent, and its result is called with the card's column
 * scope as receiver.
 */
package com.bravavo.apps.ui.ai

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.bravavo.apps.viewmodel.AiState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager

import com.bravavo.apps.data.model.AiMessage
import com.bravavo.apps.ui.theme.CoffeeDark
import com.bravavo.apps.viewmodel.AiViewModel

/**
 * Implements the composable (scope, index) function type, so a lazy list can call it for each
 * index.
 */
private class AiMessageItemContent(
    private val items: List<Any?>,
    private val vm: AiViewModel,
    private val clipboard: ClipboardManager,
    private val state: State<AiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is not an AiMessage.
        val msg = items[index] as AiMessage
        // User messages get CoffeeDark at 7% alpha; every other role gets white.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (msg.role == "user") CoffeeDark.copy(alpha = 0.07f) else Color.White
            )
        ) {
            // Here this is the card's ColumnScope, which AiMessageContent's result receives.
            AiMessageContent(msg, vm, clipboard, state)(this)
        }
    }
}
