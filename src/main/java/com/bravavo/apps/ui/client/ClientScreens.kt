/*
 * Compose screens for the client's service features: a connection banner, an update check,
 * feedback submission, privacy and account actions, a notifications list and a paged feedback
 * inbox. Network work runs in coroutines, either in LaunchedEffect loops or in launches from
 * rememberCoroutineScope, and the results are written back into remembered Compose state so the UI
 * redraws. Several screens pass their MutableState holders, or setter lambdas, to suspend helpers
 * so the helpers can update the screen's state directly. A refreshKey counter that a button
 * increments restarts an effect at once. versionParts is shared by the update comparison and the
 * diagnostics text.
 */
package com.bravavo.apps.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bravavo.apps.data.api.ClientApi
import com.bravavo.apps.data.api.ClientStatus
import com.bravavo.apps.data.api.FeedbackEntry
import com.bravavo.apps.data.api.appVersion
import com.bravavo.apps.data.api.diagnosticPlatform
import com.bravavo.apps.data.model.BlogComment
import com.bravavo.apps.data.model.ChatSession
import com.bravavo.apps.data.model.LoginResponse
import com.bravavo.apps.data.model.User
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.Field
import com.bravavo.apps.ui.shared.IconAction
import com.bravavo.apps.ui.shared.Page
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import java.util.concurrent.CancellationException

// Parses one to three non-negative numeric parts, padding missing parts with zero.
internal fun versionParts(version: String): List<Int>? {
    val raw = version.split('.')
    if (raw.size !in 1..3 || raw.any { it.toIntOrNull()?.let { number -> number < 0 } != false }) return null
    // Missing trailing parts become zero, so "2.5" gives [2, 5, 0].
    return List(3) { index -> raw.getOrNull(index)?.toInt() ?: 0 }
}

@Composable fun ConnectionBanner() {
    // online is read as a Boolean?, and only an explicit false counts as disconnected. Unknown
    // (null) still goes on to the server check.
    val online = rememberNetworkCheck(); val api = remember { ClientApi() }
    var message by remember { mutableStateOf<String?>(null) }; var refreshKey by remember { mutableIntStateOf(0) }
    // Keying the effect on refreshKey lets the retry button cancel the current delay and start a
    // fresh check at once.
    LaunchedEffect(refreshKey, online) {
        while (isActive) {
            var issue: String? = null
            if (online() == false) issue = "网络已断开"
            else try { if (api.status().maintenance) issue = "服务器维护中" } catch (cause: CancellationException) { throw cause } catch (_: Exception) { issue = if (online() == false) "网络已断开" else "暂时无法连接服务器" }
            message = issue
            // Check again sooner while a problem is being shown.
            delay(if (message == null) 30_000L else 5_000L)
        }
    }
    // The delegated property is copied to a local value so it can be smart-cast to non-null for
    // Text.
    val visibleMessage = message
    if (visibleMessage != null) {
        Surface(color = MaterialTheme.colorScheme.errorContainer) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(visibleMessage, color = MaterialTheme.colorScheme.onErrorContainer)
                TextButton({ refreshKey += 1 }) { Text("重试") }
            }
        }
    }
}

@Composable fun UpdatesScreen(back: () -> Unit) {
    val api = remember { ClientApi() }; val scope = rememberCoroutineScope(); val uriHandler = LocalUriHandler.current
    // The raw MutableState holders are kept so checkForUpdates can write checking, status and
    // error from its coroutine.
    val checkingState = remember { mutableStateOf(false) }; val statusState = remember { mutableStateOf<ClientStatus?>(null) }; val errorState = remember { mutableStateOf<String?>(null) }
    var checking by checkingState; var status by statusState; var error by errorState
    Page("检查更新", back) {
        Text("当前版本 v$appVersion")
        Button({
            // Earlier results are cleared before each check, and the button stays disabled until
            // checking is false again.
            checking = true; status = null; error = null
            scope.launch { checkForUpdates(api, statusState, errorState, checkingState) }
        }, enabled = !checking) { Text(if (checking) "正在检查…" else "检查更新") }
        status?.let { remote ->
            val local = versionParts(appVersion) ?: listOf(0, 0, 0); val incoming = versionParts(remote.version)!!
            // The first differing part decides whether the remote version is newer.
            val firstDifference = incoming.indices.firstOrNull { local[it] != incoming[it] }
            // For example, local 1.2.3 against remote 1.3.0 first differs at index 1, and 3 > 2
            // makes it newer. Remote 1.1.9 differs at index 1 with 1 < 2, so it is not newer.
            // Equal versions have no difference and are not newer.
            val newer = firstDifference != null && incoming[firstDifference] > local[firstDifference]
            Text(if (newer) "发现新版本 v${remote.version}" else "当前版本无需更新")
            Text(remote.notes)
        }
        TextButton({
            // If opening the download page throws, the failure is shown through the same error
            // line as the update check.
            try { uriHandler.openUri("https://www.devsite.example/download") } catch (_: Exception) { error = "无法打开官网下载页" }
        }) { Text("打开官网下载页") }
        ErrorText(error)
    }
}

@Composable fun FeedbackScreen(back: () -> Unit) {
    val api = remember { ClientApi() }; val scope = rememberCoroutineScope(); val online = rememberNetworkCheck()
    var content by remember { mutableStateOf("") }; var error by remember { mutableStateOf<String?>(null) }
    var diagnostics by remember { mutableStateOf<String?>(null) }; var submitting by remember { mutableStateOf(false) }; var notice by remember { mutableStateOf<String?>(null) }
    Page("意见反馈", back) {
        // Input is capped at 2,000 characters, and edits are dropped while a submission is in
        // flight.
        Field("问题或建议", content, { if (!submitting) content = it.take(2_000) }, multiline = true)
        Text("请勿填写密码或验证码。", style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // diagnostics being non-null is what marks the box as checked. The text is built when
            // the box is ticked, so the network state reflects that moment, not the time of
            // submitting.
            Checkbox(checked = diagnostics != null, onCheckedChange = {
                val version = versionParts(appVersion)?.joinToString(".") ?: "0.0.0"
                val network = when (online()) { true -> "online"; false -> "offline"; null -> "unknown" }
                diagnostics = if (it) "$version $diagnosticPlatform $network" else null
            }, enabled = !submitting)
            Text("附带应用版本、系统类别和联网状态")
        }
        diagnostics?.let { Text("诊断预览 · $it") }
        Button({
            submitting = true; error = null; notice = null
            // Getter lambdas let submitFeedback read the current content and diagnostics, and the
            // setter lambdas route its notice, error and submitting flag back into this screen's
            // state.
            scope.launch { submitFeedback(api, { content }, { diagnostics }, { notice = it }, { error = it }, { submitting = it }) }
        }, enabled = !submitting && content.isNotBlank()) { Text(if (submitting) "提交中…" else "提交反馈") }
        notice?.let { Text(it) }
        ErrorText(error)
    }
}

@Composable fun PrivacyScreen(user: User, back: () -> Unit, onSession: (LoginResponse) -> Unit, onClosed: () -> Unit) {
    val api = remember { ClientApi() }; val scope = rememberCoroutineScope()
    val submittingState = remember { mutableStateOf(false) }; val actionState = remember { mutableStateOf<String?>(null) }; val passwordState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }; val noticeState = remember { mutableStateOf<String?>(null) }
    var submitting by submittingState; var action by actionState; var password by passwordState; var error by errorState; var notice by noticeState
    Page("隐私与账号", back) {
        Text("邮箱用于验证和找回账号。个人资料、评论和私信保存在实验室服务器。AI 问答内容会发送给所配置的模型服务，以生成回复。")
        Text("仅超级管理员可通过管理入口检索私信，用于处理举报、滥用和安全事件。系统记录操作人、时间及查询范围，审计日志不复制私信正文。")
        Text("注销会删除账号资料、好友关系和 AI 对话。已发送的私信和博客评论留在原会话与讨论中，并显示为已注销用户。")
        // Choosing either action resets the password and any earlier messages. action holds
        // "revoke" or "close", and the password form appears while it is set.
        OutlinedButton({ action = "revoke"; password = ""; error = null; notice = null }, enabled = !submitting) { Text("退出所有其他设备") }
        // Closing the account stays disabled for the SUPER_ADMIN role.
        OutlinedButton({ action = "close"; password = ""; error = null; notice = null }, enabled = !submitting && user.role != "SUPER_ADMIN") { Text("注销账号") }
        if (user.role == "SUPER_ADMIN") Text("超级管理员需先转交权限才能注销。")
        action?.let { selected ->
            Text(if (selected == "close") "注销不可撤销，请输入当前密码确认。" else "请输入当前密码确认退出其他设备。")
            // The password is capped at 128 characters, masked, and frozen while submitting.
            OutlinedTextField(password, { if (!submitting) password = it.take(128) }, enabled = !submitting, label = { Text("当前密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
                Button({
                    submitting = true; error = null
                    // selected is captured at click time. The state holders let runPrivacyAction
                    // clear the password, set the notice or error, end the action and reset
                    // submitting itself.
                    scope.launch { runPrivacyAction(selected, api, onClosed, onSession, passwordState, noticeState, actionState, errorState, submittingState) }
                }, enabled = !submitting && password.isNotBlank()) { Text(if (submitting) "处理中…" else if (selected == "close") "确认注销账号" else "确认退出其他设备") }
                // Cancelling hides the form and clears the password but keeps any notice.
                TextButton({ action = null; password = ""; error = null }, enabled = !submitting) { Text("取消") }
            }
        }
        notice?.let { Text(it) }; ErrorText(error)
    }
}

/**
 * The subtitle line is left out when empty and otherwise cut to two lines with an ellipsis.
 */
@Composable private fun NotificationRow(title: String, subtitle: String, onClick: () -> Unit) = Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) { Column(Modifier.padding(12.dp), Arrangement.spacedBy(4.dp)) { Text(title); if (subtitle.isNotEmpty()) Text(subtitle, maxLines = 2, overflow = TextOverflow.Ellipsis) } }

@Composable fun NotificationsScreen(back: () -> Unit, onRequests: () -> Unit, onChat: (Long, String) -> Unit, onReply: (String, Long) -> Unit) {
    val requestsState = remember { mutableStateOf<List<User>?>(null) }; val chatsState = remember { mutableStateOf<List<ChatSession>?>(null) }
    val repliesState = remember { mutableStateOf<List<BlogComment>?>(null) }; val errorState = remember { mutableStateOf<String?>(null) }; var refreshKey by remember { mutableIntStateOf(0) }
    val requests by requestsState; val chats by chatsState; val replies by repliesState; val error by errorState
    LaunchedEffect(refreshKey) {
        // The lists are reloaded every 15 seconds. supervisorScope waits for every child started
        // inside it, and a child failure does not cancel its siblings, so one failing list need
        // not stop the others from loading.
        while (isActive) { supervisorScope { refreshNotifications(requestsState, chatsState, repliesState, errorState) }; delay(15_000L) }
    }
    // Refreshing bumps refreshKey, which restarts the polling loop and fetches at once.
    Page("通知", back, { IconAction("刷新通知", AppSymbol.Refresh) { refreshKey += 1 } }) {
        ErrorText(error)
        // Each list stays null until its first load, which shows only the heading. An empty list
        // shows a placeholder instead. Every request row opens the same requests screen.
        Text("好友申请", style = MaterialTheme.typography.titleMedium); requests?.let { list -> if (list.isEmpty()) Text("暂无待处理申请"); list.forEach { NotificationRow("${it.nickname} 向你发来好友申请", "", onRequests) } }
        Text("未读私信", style = MaterialTheme.typography.titleMedium); chats?.let { list -> if (list.isEmpty()) Text("暂无未读私信"); list.forEach { NotificationRow("${it.friendNickname} · ${it.unreadCount} 条未读", it.lastMessage) { onChat(it.friendId, it.friendNickname) } } }
        Text("最近的评论回复", style = MaterialTheme.typography.titleMedium); replies?.let { list -> if (list.isEmpty()) Text("暂无评论回复"); list.forEach { NotificationRow("${it.userNickname} 回复了你的评论", it.content) { onReply(it.articleSlug, it.id) } } }
    }
}

@Composable fun FeedbackInboxScreen(back: () -> Unit) {
    var page by remember { mutableIntStateOf(0) }; var refreshKey by remember { mutableIntStateOf(0) }
    var feedback by remember { mutableStateOf(listOf<FeedbackEntry>()) }; var loading by remember { mutableStateOf(true) }; var error by remember { mutableStateOf<String?>(null) }
    // A page change or refresh reloads, with a new ClientApi for each load.
    LaunchedEffect(page, refreshKey) {
        // On failure the list is emptied and the error message shown, falling back to a generic
        // text. finally clears loading on every exit, including cancellation when the key changes.
        loading = true; error = null; try { feedback = ClientApi().feedbackInbox(page) } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { feedback = emptyList(); error = cause.message ?: "反馈加载失败" } finally { loading = false }
    }
    Page("用户反馈", back, { IconAction("刷新反馈", AppSymbol.Refresh) { refreshKey += 1 } }) {
        ErrorText(error)
        // The empty-page text is left out when an error explains the empty list.
        if (loading) Text("加载中…") else if (feedback.isEmpty() && error == null) Text("本页暂无反馈")
        // Entries are hidden while a page is loading.
        if (!loading) feedback.forEach { item -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), Arrangement.spacedBy(6.dp)) { Text("#${item.id} · 用户 ${item.userId} · ${item.createdAt}", style = MaterialTheme.typography.bodySmall); Text(item.content); item.diagnostics?.let { Text(it, style = MaterialTheme.typography.bodySmall) } } } }
        // A full page of 20 entries means there may be another page.
        Row(verticalAlignment = Alignment.Top) { TextButton({ page -= 1 }, enabled = !loading && page > 0) { Text("上一页") }; TextButton({ page += 1 }, enabled = !loading && feedback.size == 20) { Text("下一页") } }
    }
}
