/*
 * Sends an edited user to the API, then closes the editor and posts a saved notice.
 */
package com.bravavo.apps.ui.admin

import androidx.compose.runtime.MutableState

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminUser
import com.bravavo.apps.data.model.User

internal suspend fun updateUser(
    api: AdminApi,
    user: AdminUser,
    current: User,
    onUserUpdated: (User) -> Unit,
    editingUser: MutableState<AdminUser?>,
    notice: MutableState<String>
) {
    api.update(user)
    // If the edited user has current's id, the callback gets current with only nickname and bio
    // replaced.
    if (user.id == current.id) onUserUpdated(current.copy(nickname = user.nickname, bio = user.bio))
    editingUser.value = null
    notice.value = "资料已保存"
}
