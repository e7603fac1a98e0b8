/*
 * Shows the signed-in user's pending friend requests, read from the shared MessageViewModel state,
 * and lets each one be accepted. The list is requested once when the screen enters composition and
 * again from the refresh action in the page header. Every change the view model publishes to its
 * state recomposes the screen, so errors, notices, the request cards and the empty panel always
 * follow the latest state.
 */
package com.bravavo.apps.ui.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState

import com.bravavo.apps.data.model.User
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.Avatar
import com.bravavo.apps.ui.shared.EmptyPanel
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.IconAction
import com.bravavo.apps.ui.shared.Page
import com.bravavo.apps.ui.theme.SuccessGreen
import com.bravavo.apps.ui.theme.TextLight
import com.bravavo.apps.viewmodel.MessageViewModel

@Composable
fun FriendRequestsScreen(messageViewModel: MessageViewModel, onBack: () -> Unit) {
    // Collecting the flow as Compose state means each new state the view model emits triggers
    // recomposition of this screen.
    val state by messageViewModel.state.collectAsState()
    // The Unit key makes the load run once per entry into composition, not on every recomposition;
    // leaving and returning to the screen loads again.
    LaunchedEffect(Unit) { messageViewModel.loadPendingRequests() }

    Page(
        title = "好友申请",
        back = onBack,
        actions = {
            IconAction("刷新申请", AppSymbol.Refresh) { messageViewModel.loadPendingRequests() }
        }
    ) {
        ErrorText(state.error)
        // The success notice is drawn only while the state carries a non-null value.
        state.notice?.let { Text(it, color = SuccessGreen) }
        // A plain forEach composes every card at once with no lazy list, so a very long request
        // list is fully laid out.
        state.pendingRequests.forEach { user: User ->
            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(user.avatarUrl, 44)
                    // Weight 1f gives the name column all width left after the avatar and button,
                    // keeping the button at the row's right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(user.nickname, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("请求添加为好友", color = TextLight, style = MaterialTheme.typography.bodySmall)
                    }
                    // Only requests with a server-side id can be accepted
                    FilledTonalButton(
                        onClick = { user.requestId?.let(messageViewModel::acceptFriendRequest) },
                        enabled = user.requestId != null
                    ) {
                        Text("同意")
                    }
                }
            }
        }
        // This check comes after the loop, so the empty panel appears only when no cards were
        // drawn.
        if (state.pendingRequests.isEmpty()) {
            EmptyPanel("暂无好友申请", "收到的新申请会显示在这里", AppSymbol.Inbox)
        }
    }
}
