/*
 * Disables a user by handing the whole user to the API's disabled call.
 */
package com.bravavo.apps.ui.admin

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminUser

internal suspend fun disableUser(api: AdminApi, user: AdminUser) = api.disabled(user)
