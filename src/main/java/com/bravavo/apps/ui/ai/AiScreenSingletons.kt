/*
 * Holds the AI screen's fixed label and placeholder slots as stored lambdas. Each val is created
 * once when the object is first loaded and then reused.
 */
package com.bravavo.apps.ui.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.theme.TextLight

/**
 * 集中管理可缓存的无捕获 Composable 槽位。
 */
internal object AiScreenSingletons {
    val thinkingModeLabel: @Composable () -> Unit = { Text("思考模式") }
    val quickAnswerLabel: @Composable () -> Unit = { Text("快速回答") }
    /**
     * Only the placeholder sets a color, TextLight; the other labels keep the default text color.
     */
    val inputPlaceholder: @Composable () -> Unit = { Text("输入问题…", color = TextLight) }
    /**
     * The RowScope receiver suits row-style content slots such as button bodies. The last four
     * slots show text beside a symbol through ActionLabel.
     */
    val loadMoreLabel: @Composable RowScope.() -> Unit = { Text("加载更多会话") }
    val copyLabel: @Composable RowScope.() -> Unit = { ActionLabel("复制回复", AppSymbol.Copy) }
    val regenerateLabel: @Composable RowScope.() -> Unit = { ActionLabel("重新生成", AppSymbol.Refresh) }
    val deleteLabel: @Composable RowScope.() -> Unit = { ActionLabel("删除", AppSymbol.Trash) }
    val sendLabel: @Composable RowScope.() -> Unit = { ActionLabel("发送", AppSymbol.Send) }
}
