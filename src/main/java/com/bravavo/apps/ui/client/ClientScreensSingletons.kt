/*
 * Each label is a lambda built once, when the object is first used, and shared by every caller, so
 * call sites pass an unchanged instance on each recomposition; all of them show plain text with no
 * symbol.
 */
package com.bravavo.apps.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free button and label contents used by the client screens.
internal object ClientScreensSingletons {
    internal val retryConnectionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重试连接")
    }

    internal val downloadPageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "官网下载")
    }

    internal val revokeOtherDevicesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "退出其他设备")
    }

    internal val closeAccountLabel: @Composable RowScope.() -> Unit = {
        Text(text = "注销账号")
    }

    /**
     * The one label without a RowScope receiver, so it goes in a slot taking a plain composable
     * rather than a button's row content.
     */
    internal val currentPasswordLabel: @Composable () -> Unit = {
        Text(text = "当前密码")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val previousPageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "上一页")
    }

    internal val nextPageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "下一页")
    }
}
