package com.bravavo.apps.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bravavo.apps.ui.admin.AdminScreen
import com.bravavo.apps.ui.ai.AiScreen
import com.bravavo.apps.ui.blog.BlogScreen
import com.bravavo.apps.ui.message.ChatListScreen
import com.bravavo.apps.ui.profile.ProfileScreen
import com.bravavo.apps.ui.shared.AppIcon
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.IconAction
import com.bravavo.apps.ui.theme.ThemeSettings
import com.bravavo.apps.ui.theme.TextBrown
import com.bravavo.apps.ui.theme.TextDark
import com.bravavo.apps.ui.theme.TextLight
import com.bravavo.apps.viewmodel.AiViewModel
import com.bravavo.apps.viewmodel.AuthViewModel
import com.bravavo.apps.viewmodel.MessageViewModel

@Composable
fun MainTabScreen(
    auth: AuthViewModel,
    message: MessageViewModel,
    ai: AiViewModel,
    tab: String,
    onTab: (String) -> Unit,
    onArticle: (String) -> Unit,
    onChat: (Long, String) -> Unit,
    onSearch: () -> Unit,
    onFriends: () -> Unit,
    onRequests: () -> Unit,
    onEdit: () -> Unit,
    onSettings: () -> Unit,
    onNotifications: () -> Unit,
    onFeedbackInbox: () -> Unit,
) {
    val authState by auth.state.collectAsState()
    val currentUser = authState.user ?: return
    val items = listOf("AI 助手" to AppSymbol.Ai, "博客" to AppSymbol.Book, "私信" to AppSymbol.Chat, "我的" to AppSymbol.User) + if (currentUser.role == "SUPER_ADMIN") listOf("管理中心" to AppSymbol.Shield) else emptyList()
    val selected = ThemeSettings.color(ThemeSettings.menu)
    val selectedForeground = if (ThemeSettings.foreground(ThemeSettings.menu) == TextDark) TextDark else selected
    val messageState by message.state.collectAsState()
    val unreadTotal = messageState.chatSessions.sumOf { session -> session.unreadCount }
    Scaffold(
        contentWindowInsets = WindowInsets(0),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            Surface(color = MaterialTheme.colorScheme.surface) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    if (tab == "管理中心" && currentUser.role == "SUPER_ADMIN") TextButton(onFeedbackInbox) { Text("用户反馈") }
                    IconAction("通知", AppSymbol.Inbox, true, onNotifications)
                }
            }
        },
        bottomBar = {
            Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationBar(
                    containerColor = Color.White,
                    tonalElevation = 0.dp,
                ) {
                    items.forEach { (label, symbol) ->
                        NavigationBarItem(selected = tab == label, onClick = remember(onTab, label) { { onTab(label) } }, icon = {
                            BadgedBox(badge = {
                                if (label == "私信" && unreadTotal > 0) Badge { Text(if (unreadTotal > 99) "99+" else unreadTotal.toString()) }
                            }) { AppIcon(symbol, modifier = Modifier.size(24.dp)) }
                        }, label = { Text(label) }, colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = selectedForeground,
                            selectedTextColor = selectedForeground,
                            indicatorColor = selectedForeground.copy(alpha = 0.09f),
                            unselectedIconColor = TextLight,
                            unselectedTextColor = TextBrown,
                        ))
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                "AI 助手" -> AiScreen(ai)
                "博客" -> BlogScreen(onArticle)
                "私信" -> ChatListScreen(message, onChat, onSearch, onRequests, onFriends)
                "我的" -> ProfileScreen(currentUser, onEdit, onSettings, { auth.logout() }, auth::setUser)
                "管理中心" -> if (currentUser.role == "SUPER_ADMIN") AdminScreen(currentUser) { auth.setUser(it) }
            }
        }
    }
}
