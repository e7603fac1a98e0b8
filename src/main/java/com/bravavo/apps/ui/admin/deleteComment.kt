/*
 * Removes a comment by sending its id to the API under "comments".
 */
package com.bravavo.apps.ui.admin

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminComment

internal suspend fun deleteComment(api: AdminApi, comment: AdminComment) = api.delete("comments", comment.id)
