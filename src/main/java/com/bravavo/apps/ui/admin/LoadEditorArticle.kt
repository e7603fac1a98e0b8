/*
 * Fetches an article by slug for editing, stores it in the editor state, then leaves preview mode.
 */
package com.bravavo.apps.ui.admin

import androidx.compose.runtime.MutableState

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminArticle

internal suspend fun loadEditorArticle(
    api: AdminApi,
    row: AdminArticle,
    editor: MutableState<AdminArticle?>,
    preview: MutableState<Boolean>,
) {
    val article = api.article(row.slug)
    editor.value = article
    preview.value = false
}
