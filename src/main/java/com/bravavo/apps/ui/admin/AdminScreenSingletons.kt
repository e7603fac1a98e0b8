/*
 * Holds the admin screens' fixed button and label contents as composable lambdas. Each is built
 * once, when the object is first used, and every call site gets that same instance, so it compares
 * equal from one recomposition to the next. Most pair a caption with an AppSymbol through
 * ActionLabel; the rest show text alone.
 */
package com.bravavo.apps.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppSymbol

internal object AdminScreenSingletons {
    internal val newArticleLabel: @Composable RowScope.() -> Unit = { ActionLabel("撰写文章", AppSymbol.Plus) }

    internal val editLabel: @Composable RowScope.() -> Unit = { ActionLabel("编辑", AppSymbol.Edit) }

    internal val deleteArticleLabel: @Composable RowScope.() -> Unit = { ActionLabel("删除文章", AppSymbol.Trash) }

    /**
     * Text only, with no symbol, like the two paging labels at the end.
     */
    internal val backToListLabel: @Composable RowScope.() -> Unit = { Text("返回文章列表") }

    /**
     * The one label without a RowScope receiver, so it fits a slot that takes a plain composable
     * rather than a button's row content.
     */
    internal val markdownBodyLabel: @Composable () -> Unit = { Text("Markdown 正文") }

    internal val saveDraftLabel: @Composable RowScope.() -> Unit = { ActionLabel("保存草稿", AppSymbol.Document) }

    internal val publishArticleLabel: @Composable RowScope.() -> Unit = { ActionLabel("发布文章", AppSymbol.Send) }

    internal val searchLabel: @Composable RowScope.() -> Unit = { ActionLabel("检索", AppSymbol.Search) }

    internal val saveProfileLabel: @Composable RowScope.() -> Unit = { ActionLabel("保存资料", AppSymbol.Check) }

    internal val cancelEditLabel: @Composable RowScope.() -> Unit = { ActionLabel("取消编辑", AppSymbol.ArrowLeft) }

    internal val editProfileLabel: @Composable RowScope.() -> Unit = { ActionLabel("编辑资料", AppSymbol.Edit) }

    internal val deleteUserLabel: @Composable RowScope.() -> Unit = { ActionLabel("删除用户", AppSymbol.Trash) }

    internal val deleteCommentLabel: @Composable RowScope.() -> Unit = { ActionLabel("删除评论", AppSymbol.Trash) }

    internal val deleteRecordLabel: @Composable RowScope.() -> Unit = { ActionLabel("删除记录", AppSymbol.Trash) }

    internal val deleteLogLabel: @Composable RowScope.() -> Unit = { ActionLabel("删除日志", AppSymbol.Trash) }

    internal val previousPageLabel: @Composable RowScope.() -> Unit = { Text("上一页") }

    internal val nextPageLabel: @Composable RowScope.() -> Unit = { Text("下一页") }
}
