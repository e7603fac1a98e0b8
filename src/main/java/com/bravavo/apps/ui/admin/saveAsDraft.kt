/*
 * Saves a copy of the article with status "draft", leaving the caller's object unchanged.
 */
package com.bravavo.apps.ui.admin

import androidx.compose.runtime.MutableState

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminArticle

internal suspend fun saveAsDraft(api: AdminApi, article: AdminArticle, editor: MutableState<AdminArticle?>, notice: MutableState<String>) {
    val saved = api.save(article.copy(status = "draft"))
    // These updates run only after the save returns; if it throws, neither the editor nor the
    // notice changes.
    editor.value = saved
    notice.value = "草稿已保存"
}
