/*
 * Defines row-scoped composable lambdas for the blog refresh, reply and cancel-reply controls,
 * held as top-level values.
 */
package com.bravavo.apps.ui.blog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppSymbol

internal val refreshLabel: @Composable RowScope.() -> Unit = { ActionLabel("刷新文章与评论", AppSymbol.Refresh) }

/**
 * Unlike the other two, this is a plain Text, so cancel-reply shows no symbol.
 */
internal val cancelReplyText: @Composable RowScope.() -> Unit = { Text("取消回复") }

internal val replyLabel: @Composable RowScope.() -> Unit = { ActionLabel("回复", AppSymbol.Chat) }
