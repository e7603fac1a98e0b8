/*
 * Publishes an article by saving a copy with status "published", then reports success.
 */
package com.bravavo.apps.ui.admin

import androidx.compose.runtime.MutableState

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminArticle

internal suspend fun publishArticle(api: AdminApi, article: AdminArticle, editor: MutableState<AdminArticle?>, notice: MutableState<String>) {
    val saved = api.save(article.copy(status = "published"))
    // The editor gets the API's returned copy, so any server-side changes show up there.
    editor.value = saved
    notice.value = "文章已发布"
}
