/*
 * Shows the friend list from the view model's state, narrowed by a search box, with a chat and a
 * delete action on each row. On first composition it asks the view model to load friends, and the
 * screen recomposes whenever that state emits. Deleting takes two steps: the trash action only
 * stores the friend's id locally, which opens a confirmation dialog, and only confirming calls
 * deleteFriend.
 */
package com.bravavo.apps.ui.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.Avatar
import com.bravavo.apps.ui.shared.Confirm
import com.bravavo.apps.ui.shared.EmptyPanel
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.IconAction
import com.bravavo.apps.ui.shared.Page
import com.bravavo.apps.ui.shared.SearchField
import com.bravavo.apps.ui.theme.TextLight
import com.bravavo.apps.viewmodel.MessageViewModel

/** 好友列表界面。 */
@Composable
fun FriendListScreen(
    messageViewModel: MessageViewModel,
    onBack: () -> Unit,
    onChatClick: (Long, String) -> Unit
) {
    val state by messageViewModel.state.collectAsState()
    // Holds the id waiting for confirmation; null means no dialog is shown.
    var friendToDelete by remember { mutableStateOf<Long?>(null) }
    var searchText by remember { mutableStateOf("") }
    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { messageViewModel.loadFriendList() }
    Page("我的好友", onBack) {
        SearchField(searchText, { searchText = it }, "搜索好友")
        ErrorText(state.error)
        // Case-insensitive substring match on nickname, so an empty search keeps every friend, and
        // "an" keeps both "Anna" and "Dan".
        val visible = state.friends.filter { it.nickname.contains(searchText, ignoreCase = true) }
        if (visible.isNotEmpty()) {
            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                visible.forEachIndexed { index, u ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Avatar(u.avatarUrl, 44)
                        Column(Modifier.weight(1f)) {
                            Text(u.nickname, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // A null bio and a blank bio both fall back to the same label.
                            Text(u.bio?.ifBlank { "好友" } ?: "好友", color = TextLight, fontSize = 12.sp, maxLines = 1)
                        }
                        IconAction("与${u.nickname}聊天", AppSymbol.Chat) { onChatClick(u.id, u.nickname) }
                        IconAction("删除好友${u.nickname}", AppSymbol.Trash) { friendToDelete = u.id }
                    }
                    // Dividers go only between rows: with 3 visible friends lastIndex is 2, so
                    // dividers follow indices 0 and 1.
                    if (index < visible.lastIndex) {
                        // 16dp row padding plus the 44dp avatar plus 12dp spacing gives 72dp, so
                        // the divider starts under the name column.
                        HorizontalDivider(Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
        }
        // Shown both when there are no friends and when the search matches none.
        if (visible.isEmpty()) EmptyPanel("暂无好友", "添加好友后会显示在这里", AppSymbol.Contacts)
    }
    if (friendToDelete != null) {
    // The id is passed to deleteFriend before it is cleared, and dismissing clears it without
    // deleting.
    Confirm("删除好友关系？", { friendToDelete = null }) { messageViewModel.deleteFriend(friendToDelete!!); friendToDelete = null }
    }
}
