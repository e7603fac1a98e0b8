package com.bravavo.apps.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravavo.apps.ui.shared.AppIcon
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.Avatar
import com.bravavo.apps.ui.shared.EmptyPanel
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.IconAction
import com.bravavo.apps.ui.shared.Page
import com.bravavo.apps.ui.shared.SearchField
import com.bravavo.apps.ui.theme.CoffeeDark
import com.bravavo.apps.ui.theme.SuccessGreen
import com.bravavo.apps.ui.theme.TextBrown
import com.bravavo.apps.ui.theme.TextLight
import com.bravavo.apps.viewmodel.MessageViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun ChatListScreen(
    messageViewModel: MessageViewModel,
    onChatClick: (Long, String) -> Unit,
    onSearchUsers: () -> Unit,
    onFriendRequests: () -> Unit,
    onFriends: () -> Unit,
) {
    val messageState by messageViewModel.state.collectAsState()
    var searchText by remember { mutableStateOf("") }

    // Refresh the session list every three seconds while on screen
    LaunchedEffect(Unit) {
        while (isActive) {
            messageViewModel.pollSessions()
            delay(3_000)
        }
    }

    Page(
        title = "私信",
        actions = { IconAction("添加好友", AppSymbol.AddFriend, onClick = onSearchUsers) },
    ) {
        SearchField(searchText, { searchText = it }, "搜索会话")
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                listOf(
                    Triple("我的好友", AppSymbol.Contacts, onFriends),
                    Triple("好友申请", AppSymbol.Inbox, onFriendRequests),
                    Triple("添加好友", AppSymbol.AddFriend, onSearchUsers),
                ).forEachIndexed { index, (label, symbol, onClick) ->
                    val color = listOf(CoffeeDark, SuccessGreen, Color(0xFF7166F0))[index]
                    Column(
                        Modifier.weight(1f).clickable(onClick = onClick),
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(Modifier.size(44.dp).background(color.copy(alpha = .09f), RoundedCornerShape(13.dp)), contentAlignment = Alignment.Center) {
                            AppIcon(symbol, tint = color)
                        }
                        Text(label, color = TextBrown, fontSize = 12.sp)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Text("最近会话", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(messageState.chatSessions.size.toString(), color = TextLight, style = MaterialTheme.typography.bodySmall)
        }
        ErrorText(messageState.error)
        val sessions = messageState.chatSessions.filter {
            it.friendNickname.contains(searchText, true) || it.lastMessage.contains(searchText, true)
        }
        if (sessions.isNotEmpty()) {
            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                sessions.forEachIndexed { index, session ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onChatClick(session.friendId, session.friendNickname) }.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BadgedBox(
                            badge = {
                                if (session.unreadCount > 0) Badge {
                                    Text(if (session.unreadCount > 99) "99+" else session.unreadCount.toString())
                                }
                            },
                        ) { Avatar(session.friendAvatarUrl, size = 48) }
                        Column(Modifier.weight(1f).padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Row {
                                Text(session.friendNickname, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text(session.lastMessageTime.take(16).replace('T', ' '), fontSize = 10.sp, color = TextLight)
                            }
                            Text(if (session.lastMessageType == "IMAGE") "[图片]" else session.lastMessage, color = TextBrown, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    if (index < sessions.lastIndex) HorizontalDivider(Modifier.padding(start = 78.dp), color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
        if (sessions.isEmpty()) {
            EmptyPanel(
                if (searchText.isBlank()) "暂无会话" else "没有匹配的会话",
                if (searchText.isBlank()) "添加好友后即可开始聊天" else "试试其他关键词",
                AppSymbol.Chat,
            )
        }
    }
}
