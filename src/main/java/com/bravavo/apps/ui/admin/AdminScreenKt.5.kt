package com.bravavo.apps.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminComment
import kotlinx.coroutines.CoroutineScope

// Card content for one comment: metadata, body, and hide/delete actions.
@Composable
private fun ColumnScope.CommentActions(
  comment: AdminComment,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  api: AdminApi,
  message: MutableState<String>,
  error: MutableState<String>,
  refresh: MutableIntState,
  confirmText: MutableState<String?>,
  confirmAction: MutableState<(suspend () -> Unit)?>,
) {
  Column(Modifier.padding(12.dp)) {
    Text("#${comment.id} · ${comment.userNickname} #${comment.userId} · ${comment.createdAt}")
    Text("/${comment.articleSlug} · ${if (comment.hidden) "已隐藏" else "可见"}${comment.parentId?.let { " · 回复 #$it" }.orEmpty()}")
    Text(comment.content)
    Row {
      TextButton(
        onClick = {
          runAdmin(scope, busy, message, error, refresh) {
            // Sends the opposite of the state shown on this card.
            api.hideComment(comment.id, !comment.hidden)
            // The message is picked from the pre-toggle state.
            message.value = if (comment.hidden) "评论已恢复" else "评论已隐藏"
          }
        },
        enabled = !busy.value,
      ) { Text(if (comment.hidden) "恢复评论" else "隐藏评论") }
      TextButton(
        onClick = {
          askConfirm(confirmText, confirmAction, "删除评论 #${comment.id} 及其回复？") {
            api.deleteComment(comment.id)
            message.value = "评论已删除"
          }
        },
        enabled = !busy.value,
      ) { Text("删除") }
    }
  }
}

// Replaces the selection with a Markdown image, separated from the surrounding text by blank lines.
internal fun insertArticleImage(body: TextFieldValue, url: String): TextFieldValue {
  val selection = body.selection
  // Using min and max keeps a backward selection, with the anchor after the cursor, from producing
  // a negative range.
  val prefix = body.text.substring(0, selection.min)
  val suffix = body.text.substring(selection.max)
  // Pads so the image always starts after a blank line, e.g. prefix "text" with suffix "\nmore"
  // gives "text\n\n![图片](u)\nmore".
  val before = when {
    prefix.isEmpty() || prefix.endsWith("\n\n") -> ""
    prefix.endsWith('\n') -> "\n"
    else -> "\n\n"
  }
  val after = when {
    suffix.isEmpty() || suffix.startsWith("\n\n") -> ""
    suffix.startsWith('\n') -> "\n"
    else -> "\n\n"
  }
  val markdown = "$before![图片]($url)$after"
  val nextText = prefix + markdown + suffix
  // check throws IllegalStateException when the result passes 200,000 characters.
  check(nextText.length <= 200_000) { "正文已接近字数上限，请删减后再插入图片" }
  // The cursor lands after the trailing padding, so typing continues on the new line.
  return TextFieldValue(nextText, TextRange(prefix.length + markdown.length))
}
