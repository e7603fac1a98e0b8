/*
 * Hides a comment by handing the whole comment to the API's hidden call.
 */
package com.bravavo.apps.ui.admin

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminComment

internal suspend fun hideComment(api: AdminApi, comment: AdminComment) = api.hidden(comment)
