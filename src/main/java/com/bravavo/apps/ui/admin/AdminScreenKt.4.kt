package com.bravavo.apps.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminUser
import com.bravavo.apps.data.model.User

// Card content for one user on the admin screen: the user's details plus the select,
// disable/restore and delete actions. Disabling and deleting are not offered for a
// SUPER_ADMIN or for the signed-in user.
@Composable
private fun UserCard(user: AdminUser, currentUser: User, busy: Boolean, api: AdminApi, onSelected: (AdminUser) -> Unit, onConfirm: (String, suspend () -> Unit) -> Unit) {
    Column(Modifier.padding(12.dp)) {
        Text("${user.nickname} #${user.id}"); Text("${user.email} · ${user.role} · ${if (user.disabled) "已停用" else "正常"}"); Text("注册于 ${user.createdAt}")
        Row {
            // Selecting stays available for a SUPER_ADMIN and the signed-in user; only busy turns
            // it off.
            TextButton(enabled = !busy, onClick = { onSelected(user) }) { Text("运营权限") }
            // One button both disables and restores: it sends the opposite of the current disabled
            // flag, and its label and prompt follow that flag. The call runs only through
            // onConfirm.
            TextButton(enabled = !busy && user.role != "SUPER_ADMIN" && user.id != currentUser.id, onClick = { onConfirm("${if (user.disabled) "恢复" else "停用"}用户 ${user.email}？") { api.setUserDisabled(user.id, !user.disabled) } }) { Text(if (user.disabled) "恢复账号" else "停用账号") }
            // Uses the same guard as the disable button.
            TextButton(enabled = !busy && user.role != "SUPER_ADMIN" && user.id != currentUser.id, onClick = { onConfirm("删除用户 ${user.email}？好友关系会移除，历史评论和聊天保留。") { api.deleteUser(user.id) } }) { Text("删除", color = androidx.compose.ui.graphics.Color(0xFFC62828)) }
        }
    }
}
