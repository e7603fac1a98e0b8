package com.bravavo.apps.ui.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppSymbol

/**
 * Each lambda is created once, when the object loads, and that same instance is reused on every
 * use, so it never counts as a changed argument.
 */
object ComposableSingletonsChatScreenKt {
    /**
     * Unlike the others, this one takes no RowScope receiver, so it only fits plain composable
     * slots.
     */
    internal val lambda9069812: @Composable () -> Unit = {
        Text("输入消息")
    }

    internal val lambda471830989: @Composable RowScope.() -> Unit = {
        // Inline string: action label.
        Text("表情")
    }

    internal val lambdaNeg548195708: @Composable RowScope.() -> Unit = {
        ActionLabel("图片", AppSymbol.Image)
    }

    internal val lambdaNeg685619047: @Composable RowScope.() -> Unit = {
        // Inline string: action label.
        Text("删除消息")
    }

    internal val lambda209732515: @Composable RowScope.() -> Unit = {
        // Inline string: history pagination button.
        Text("加载更早消息")
    }
}
