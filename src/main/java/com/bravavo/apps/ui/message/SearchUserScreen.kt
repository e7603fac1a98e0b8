/*
 * Shows a user search page: the typed query goes to the message view model, and its search results
 * come back as cards with a friend-request button each. The view model's state supplies the
 * results, error and notice, while the query text lives only in this composable.
 */
package com.bravavo.apps.ui.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravavo.apps.data.model.User
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.Avatar
import com.bravavo.apps.ui.shared.EmptyPanel
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.IconAction
import com.bravavo.apps.ui.shared.Page
import com.bravavo.apps.ui.shared.SearchField
import com.bravavo.apps.ui.theme.SuccessGreen
import com.bravavo.apps.ui.theme.TextLight
import com.bravavo.apps.viewmodel.MessageViewModel

@Composable
fun SearchUserScreen(messageViewModel: MessageViewModel, onBack: () -> Unit) {
    // Collecting the view model's state here makes the page recompose whenever results, error or
    // notice change.
    val state by messageViewModel.state.collectAsState()
    val query = remember { mutableStateOf("") }
    Page("添加好友", back = onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                SearchField(query.value, { query.value = it }, "搜索用户昵称")
            }
            // The lambda is cached per view model but reads query.value when clicked, so it always
            // searches the current text; for example "  ann " is sent as "ann".
            val onSearch = remember(messageViewModel) { { messageViewModel.searchUsers(query.value.trim()) } }
            // Because the button is disabled for blank text, a whitespace-only query is never sent
            // to searchUsers.
            IconAction("搜索用户", AppSymbol.Search, enabled = query.value.isNotBlank(), onClick = onSearch)
        }
        ErrorText(state.error)
        // The notice is drawn only when it is non-null.
        state.notice?.let { Text(it, color = SuccessGreen) }
        state.searchResults.forEach { user: User ->
            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(user.avatarUrl, 44)
                    Column(Modifier.weight(1f)) {
                        Text(user.nickname, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        Text(user.bio.orEmpty(), color = TextLight, fontSize = 12.sp, maxLines = 1)
                    }
                    // Keying on user gives each row its own cached lambda, so it sends the id of
                    // the user shown in that row.
                    val onAdd = remember(messageViewModel, user) { { messageViewModel.sendFriendRequest(user.id) } }
                    // Users who are already friends get a disabled button, and its label and icon
                    // switch to the check form.
                    FilledTonalButton(onClick = onAdd, enabled = !user.isFriend) { ActionLabel(if (user.isFriend) "已添加" else "添加", if (user.isFriend) AppSymbol.Check else AppSymbol.AddFriend) }
                }
            }
        }
        // The empty panel appears whenever the result list is empty, both before any search and
        // after a search that finds no one.
        if (state.searchResults.isEmpty()) EmptyPanel("搜索用户", "输入昵称查找并添加好友", AppSymbol.Search)
    }
}
