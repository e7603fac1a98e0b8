/*
 * Removes a message by sending its id to the API under "messages".
 */
package com.bravavo.apps.ui.admin

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminMessage

internal suspend fun deleteMessage(api: AdminApi, message: AdminMessage) = api.delete("messages", message.id)
