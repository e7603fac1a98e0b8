package com.bravavo.apps.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminArticle
import com.bravavo.apps.data.model.AdminUser
import kotlinx.coroutines.CoroutineScope

// Switches to another admin section and resets paging, selection, extras, filter and search.
private fun switchSection(
  newSection: String,
  section: MutableState<String>,
  page: MutableIntState,
  selectedArticle: MutableState<AdminArticle?>,
  selectedUser: MutableState<AdminUser?>,
  extras: MutableState<Map<String, String>>,
  filter: MutableState<String>,
  searchQuery: MutableState<String>,
) {
  section.value = newSection
  // Paging restarts at the first page because a page index from the old section has no meaning in
  // the new one.
  page.intValue = 0
  selectedArticle.value = null
  selectedUser.value = null
  extras.value = emptyMap()
  filter.value = ""
  searchQuery.value = ""
}

@Composable
private fun articleCard(
  article: AdminArticle,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  api: AdminApi,
  toastMsg: MutableState<String?>,
  selectedArticle: MutableState<AdminArticle?>,
  error: MutableState<String?>,
  notice: MutableState<String?>,
  page: MutableIntState,
  confirmMessage: MutableState<String?>,
  confirmAction: MutableState<(suspend () -> Unit)?>,
) {
  Column(modifier = Modifier.padding(12.dp)) {
    Text(text = article.title, style = MaterialTheme.typography.titleMedium)
    // Any status other than "published", including an empty or unknown one, is shown as a draft.
    val stateText = if (article.status == "published") "已发布" else "草稿"
    Text(
      text = "$stateText · ${article.publishedAt} · /${article.slug}",
    )
    Row(modifier = Modifier) {
      // Both buttons stay disabled while busy is true.
      TextButton(onClick = {
        runAdmin(scope, busy, error, notice, page) {
          articleSaveAction(api, article, toastMsg, selectedArticle)
        }
      }, enabled = !busy.value) {
        Text("发布/下线")
      }
      TextButton(onClick = {
        val cpArticle = article
        askConfirm(confirmMessage, confirmAction, "删除文章《${cpArticle.title}》？关联评论保留，可另行删除。") {
          // Deletion is handed to askConfirm as a suspend lambda instead of running on click.
          articleDeleteAction(api, cpArticle)
        }
      }, enabled = !busy.value) {
        Text("删除")
      }
    }
  }
}

internal fun editorValue(state: MutableState<TextFieldValue>): TextFieldValue {
  return state.value
}

private fun isDialogOpen(state: MutableState<Boolean>): Boolean {
  return state.value
}

internal fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) {
  state.value = open
}

private fun dialogMessage(state: MutableState<String?>): String? {
  return state.value
}

// Clears the message before running the given action.
private fun clearMessageAndRun(action: () -> Unit, message: MutableState<String?>) {
  // The message is cleared first so that a message set by the action is kept and not wiped
  // afterwards.
  message.value = null
  action()
}
