/*
 * Passes an admin article row to the API's delete call.
 */
package com.bravavo.apps.ui.admin

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminArticle

internal suspend fun deleteArticle(api: AdminApi, row: AdminArticle) {
    api.deleteArticle(row)
}
