/*
 * Holds the chat screen's fixed labels as composable lambdas stored in one object, so each caller
 * gets the same lambda instance instead of a new one per composition. The RowScope receivers let
 * them be passed as row-scoped content slots.
 */
package com.bravavo.apps.ui.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppSymbol

object ChatScreenSingletons {
    /**
     * Has no RowScope receiver, unlike the others, so it fits slots typed as plain composable
     * lambdas.
     */
    internal val messageInputLabel: @Composable () -> Unit = {
        Text("输入消息")
    }

    internal val emojiLabel: @Composable RowScope.() -> Unit = {
        // Inline string: action label.
        Text("表情")
    }

    internal val imageLabel: @Composable RowScope.() -> Unit = {
        ActionLabel("图片", AppSymbol.Image)
    }

    internal val deleteMessageLabel: @Composable RowScope.() -> Unit = {
        // Inline string: action label.
        Text("删除消息")
    }

    internal val loadOlderLabel: @Composable RowScope.() -> Unit = {
        // Inline string: history pagination button.
        Text("加载更早消息")
    }
}
