/*
 * Removes a user by sending its id to the API under "users".
 */
package com.bravavo.apps.ui.admin

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminUser

internal suspend fun deleteUser(api: AdminApi, user: AdminUser) = api.delete("users", user.id)
