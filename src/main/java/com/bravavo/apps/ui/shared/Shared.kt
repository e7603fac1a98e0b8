package com.bravavo.apps.ui.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bravavo.apps.ui.theme.TextLight

/**
 * Empty content for RowScope slots that require a lambda but should draw nothing.
 */
private val emptyRowContentA: @Composable RowScope.() -> Unit = @Composable {}
private val emptyRowContentB: @Composable RowScope.() -> Unit = @Composable {}
private val searchIcon: @Composable () -> Unit = @Composable {
    AppIcon(
        symbol = AppSymbol.Search,
        modifier = Modifier.size(20.dp),
        tint = TextLight
    )
}
/**
 * RowScope receivers fit button content slots; the plain lambdas below fit title or label slots.
 */
private val confirmButtonText: @Composable RowScope.() -> Unit = @Composable { Text("确认") }
private val cancelButtonText: @Composable RowScope.() -> Unit = @Composable { Text("取消") }
private val confirmOperationText: @Composable () -> Unit = @Composable { Text("确认操作") }
private val emailCodeLabel: @Composable () -> Unit = @Composable { Text("邮箱验证码") }
