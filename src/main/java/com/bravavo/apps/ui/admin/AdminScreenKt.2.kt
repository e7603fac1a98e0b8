package com.bravavo.apps.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.model.AdminArticle
import com.bravavo.apps.data.model.AdminAudit
import com.bravavo.apps.data.model.AdminComment
import com.bravavo.apps.data.model.AdminMessage
import com.bravavo.apps.data.model.AdminUser
import com.bravavo.apps.data.model.User
import com.bravavo.apps.ui.shared.AppIcon
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.Field
import com.bravavo.apps.ui.shared.Markdown
import com.bravavo.apps.ui.shared.PickedImage
import com.bravavo.apps.ui.shared.currentDateIso
import com.bravavo.apps.ui.shared.rememberImagePicker
import com.bravavo.apps.ui.theme.coffeeDark
import com.bravavo.apps.ui.theme.textBrown
import kotlinx.coroutines.CoroutineScope

// Body of the admin page: the tab bar, the search filters, the article editor and the
// user, comment, message and audit lists with paging.
@Composable
private fun ColumnScope.AdminPageContent(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    selectedTab: MutableState<String>,
    pageIndex: MutableIntState,
    selectedArticle: MutableState<AdminArticle?>,
    selectedUser: MutableState<AdminUser?>,
    params: MutableState<Map<String, String>>,
    userQuery: MutableState<String>,
    infoText: MutableState<String>,
    errorText: MutableState<String?>,
    previewOpen: MutableState<Boolean>,
    articles: MutableState<List<AdminArticle>>,
    api: AdminApi,
    reloadCount: MutableIntState,
    confirmMessage: MutableState<String?>,
    confirmAction: MutableState<(suspend () -> Unit)?>,
    slugQuery: MutableState<String>,
    userIdQuery: MutableState<String>,
    peerIdQuery: MutableState<String>,
    fromQuery: MutableState<String>,
    toQuery: MutableState<String>,
    user: User,
    onUserChanged: (User) -> Unit,
    users: MutableState<List<AdminUser>>,
    comments: MutableState<List<AdminComment>>,
    messages: MutableState<List<AdminMessage>>,
    auditLogs: MutableState<List<AdminAudit>>,
    totalCount: MutableLongState,
    pageCount: MutableIntState
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top
    ) {
    listOf("articles" to "文章", "comments" to "评论", "users" to "用户", "messages" to "聊天记录", "audit" to "操作日志").forEach { (tab, label) ->
        val tabClick = remember(tab) {
        {
            // Switching tabs starts on page 1 with no open article or user and no applied filters.
            // The optional filter fields keep their text, but it only applies again after Search
            // is pressed.
            selectedTab.value = tab
            pageIndex.intValue = 0
            selectedArticle.value = null
            selectedUser.value = null
            params.value = emptyMap()
            userQuery.value = ""
            infoText.value = ""
        }
    }
        TextButton(
            onClick = tabClick,
            modifier = Modifier.background(
                if (selectedTab.value == tab) coffeeDark.copy(alpha = 0.08f) else Color.Transparent,
                RoundedCornerShape(9.dp)
            ),
            enabled = !busy.value,
            colors = ButtonDefaults.textButtonColors(contentColor = if (selectedTab.value == tab) coffeeDark else textBrown)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppIcon(
                    when (tab) {
                        "articles" -> AppSymbol.Document
                        "comments" -> AppSymbol.Chat
                        "messages" -> AppSymbol.Inbox
                        "users" -> AppSymbol.Contacts
                        else -> AppSymbol.Log
                    },
                    modifier = Modifier.size(17.dp)
                )
                Text(label)
            }
        }
    }
    }
    ErrorText(errorText.value)
    if (infoText.value.isNotBlank()) Text(infoText.value)
    if (busy.value) Text("处理中…")
    if (selectedTab.value == "articles") {
        val article = selectedArticle.value
        if (article == null) {
        val createClick = remember {
        {
            // A new article starts with today's date and no version, which keeps its slug
            // editable.
            selectedArticle.value = AdminArticle(publishedAt = currentDateIso())
            previewOpen.value = false
        }
    }
        Button(onClick = createClick, enabled = !busy.value) { Text("新建文章") }
        articles.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            ArticleCardContent(
                item,
                scope,
                busy,
                api,
                selectedArticle,
                previewOpen,
                errorText,
                infoText,
                reloadCount,
                confirmMessage,
                confirmAction
            )
        }
    }
        } else {
        val previewArticle = article
        val focusManager = LocalFocusManager.current
        // Keyed on version rather than on the whole article: every keystroke replaces
        // selectedArticle, and rebuilding the field each time would reset the cursor to the end.
        // The body is re-seeded only when version changes, such as when a save returns a different
        // version or another article is opened.
        val bodyValue =
            remember(previewArticle.version) {
            mutableStateOf(
                TextFieldValue(
                    previewArticle.content.orEmpty(),
                    TextRange(previewArticle.content.orEmpty().length)
                )
            )
        }
        val uploading = remember { mutableStateOf(false) }
        val imageError = remember { mutableStateOf<String?>(null) }
        val onImageError = remember { { message: String -> imageError.value = message } }
        val launchImagePicker = remember(scope, bodyValue) {
        { image: PickedImage? ->
            if (image != null && !busy.value) {
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, checked locally before any
                // upload. Picks that arrive while busy are ignored.
                if (image.bytes.size > 5 * 1024 * 1024) imageError.value = "图片不能超过 5 MB"
                else runAdminAction(scope, busy, errorText, infoText, reloadCount, false) {
                    uploading.value = true
                    imageError.value = null
                    try {
                        val url = api.uploadImage(image)
                        val current = bodyValue.value
                        // Reads the field as it is once the upload finishes, not as it was at pick
                        // time, so the link goes where the selection is now. Any selected text is
                        // replaced. For example, "abcd" with the cursor at 2 and url "u" becomes
                        // "ab![](u)cd", with the cursor at 2 + 6 = 8.
                        val start = current.selection.min
                        val end = current.selection.max
                        val markdown = "![](" + url + ")"
                        val text = current.text.replaceRange(start, end, markdown)
                        bodyValue.value = TextFieldValue(text, TextRange(start + markdown.length))
                        // Mirrors the new text into selectedArticle so that Save sends it. It goes
                        // through selectedArticle.value because previewArticle is the snapshot
                        // from when the picker was launched. If the editor has been closed in the
                        // meantime, the value is null and nothing is written back.
                        selectedArticle.value = selectedArticle.value?.copy(content = text)
                    } finally {
                        // Runs in finally so the button label reverts even when the upload or the
                        // text insertion throws.
                        uploading.value = false
                    }
                }
            }
        }
    }
        val pickImage = rememberImagePicker(onImageError, launchImagePicker)
        // Leaves the editor without saving; unsaved edits to the open article are discarded.
        TextButton(onClick = { selectedArticle.value = null }, enabled = !busy.value) { Text("返回列表") }
        // The slug can only be set while the article has no version, that is, before its first
        // save.
        Field("文章地址（英文小写与连字符）", previewArticle.slug, {
            value ->
            selectedArticle.value = previewArticle.copy(slug = value)
        }, enabled = previewArticle.version == null && !busy.value)
        Field(
            "文章标题",
            previewArticle.title,
            {
                value ->
                selectedArticle.value = previewArticle.copy(title = value.take(200))
            })
        Field("分类", previewArticle.category, {
            value ->
            selectedArticle.value = previewArticle.copy(category = value.take(60))
        })
        Field("发布日期（YYYY-MM-DD）", previewArticle.publishedAt, {
            value ->
            selectedArticle.value = previewArticle.copy(publishedAt = value)
        })
        Field("作者", previewArticle.author, {
            value ->
            selectedArticle.value = previewArticle.copy(author = value.take(100))
        })
        Field("摘要", previewArticle.summary, {
            value ->
            selectedArticle.value = previewArticle.copy(summary = value.take(500))
        }, multiline = true)
        OutlinedTextField(
            value = bodyValue.value,
            onValueChange = {
                value ->
                if (value.text.length <= 200_000) {
                    bodyValue.value = value
                    selectedArticle.value = selectedArticle.value?.copy(content = value.text)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            readOnly = busy.value,
            label = { Text("正文") },
            minLines = 5
        )
        Row {
            TextButton(onClick = {
                imageError.value = null
                pickImage()
            }, enabled = !busy.value) {
                ActionLabel(
                    if (uploading.value) "上传图片中…" else "插入图片",
                    AppSymbol.Image
                )
            }
            TextButton(onClick = {
                previewOpen.value = !previewOpen.value
            }) {
                Text(
                    if (previewOpen.value) "关闭预览" else "预览正文"
                )
            }
        }
        ErrorText(imageError.value)
        Row {
        // Keyed on previewArticle because the lambda captures it. With a narrower key, the button
        // would save an older snapshot of the edits.
        val saveClick = remember(previewArticle, focusManager, scope) {
        {
                              focusManager.clearFocus()
            runAdminAction(scope, busy, errorText, infoText, reloadCount) {
                              val savedArticle = api.saveArticle(previewArticle, false)
                // The save response may carry no content, so the submitted body is kept in that
                // case. Otherwise the editor would be emptied when the new version re-seeds the
                // field.
                selectedArticle.value = savedArticle.copy(content = savedArticle.content ?: previewArticle.content.orEmpty())
                infoText.value = "已保存"
            }
        }
    }
        // Save and Publish both need a non-blank slug and title. They differ only in the flag
        // passed to saveArticle.
        Button(
            onClick = saveClick,
              enabled = !busy.value && previewArticle.slug.isNotBlank() && previewArticle.title.isNotBlank()
        ) {
                  Text("保存")
              }
        val publishClick = remember(previewArticle, focusManager, scope) {
        {
                              focusManager.clearFocus()
            runAdminAction(scope, busy, errorText, infoText, reloadCount) {
                              val savedArticle = api.saveArticle(previewArticle, true)
                selectedArticle.value = savedArticle.copy(content = savedArticle.content ?: previewArticle.content.orEmpty())
                infoText.value = "已发布"
            }
        }
    }
        TextButton(
            onClick = publishClick,
              enabled = !busy.value && previewArticle.slug.isNotBlank() && previewArticle.title.isNotBlank()
        ) {
                  Text("发布")
              }
          }
        // The preview renders the article's current content, so it follows edits as they are
        // typed.
        if (previewOpen.value) Markdown(previewArticle.content.orEmpty(), true)
    }
    } else {
        // The audit tab has no search fields; its list is paged only.
        if (selectedTab.value != "audit") {
            Field(
                if (selectedTab.value ==
                    "users"
                ) "搜索邮箱或昵称" else "搜索内容关键词",
                userQuery.value,
                {
                    value ->
                    userQuery.value = value.take(200)
                })
        if (selectedTab.value == "comments") {
        Field("文章地址（可选）", slugQuery.value, {
                value ->
                slugQuery.value = value
            })
    }
        if (selectedTab.value == "messages") {
            Field(
                "用户ID（可选）",
                userIdQuery.value,
                {
                    value ->
                    userIdQuery.value = value.filter { it.isDigit() }
                })
        Field("对方ID（可选）", peerIdQuery.value, {
                value ->
                peerIdQuery.value = value.filter { it.isDigit() }
            })
        Field("开始时间（YYYY-MM-DDTHH:mm:ss，可选）", fromQuery.value, {
                value ->
                fromQuery.value = value
            })
        Field("结束时间（同上，可选）", toQuery.value, {
                value ->
                toQuery.value = value
            })
        Text("查询会记录管理员、检索范围和时间；聊天原文不可修改。")
    }
        // slug is kept only on the comments tab. The other keys go out on every tab, as empty
        // strings when their field is unused.
        Button(onClick = {
            params.value = mapOf("q" to userQuery.value, "slug" to slugQuery.value, "userId" to userIdQuery.value, "peerId" to peerIdQuery.value, "from" to fromQuery.value, "to" to toQuery.value).filterKeys { it != "slug" || selectedTab.value == "comments" }
            if (selectedTab.value == "messages") {
                params.value = params.value.filterKeys { it != "slug" }
            }
            pageIndex.intValue = 0
            reloadCount.intValue = reloadCount.intValue + 1
        }, enabled = !busy.value) { Text("搜索") }
    }
    if (selectedTab.value == "users") {
        val selected = selectedUser.value
        if (selected != null) {
            Field(
                "用户昵称",
                selected.nickname,
                { value -> selectedUser.value = selected.copy(nickname = value.take(64)) })
        Field("用户简介", selected.bio.orEmpty(), { value ->
                selectedUser.value = selected.copy(bio = value.take(500))
            }, multiline = true)
        Button(onClick = {
                runAdminAction(
                    scope,
                    busy,
                    errorText,
                    infoText,
                    reloadCount
                ) {
                    val savedUser = api.updateUser(selected)
                    selectedUser.value = savedUser
                    // Editing one's own account also updates the signed-in user held by the
                    // caller. Only nickname and bio are copied across.
                    if (savedUser.id == user.id) onUserChanged(user.copy(nickname = savedUser.nickname, bio = savedUser.bio))
                    infoText.value = "已保存"
                }
            }, enabled = !busy.value) { Text("保存") }
        TextButton(onClick = { selectedUser.value = null }) { Text("关闭") }
    }
        users.value.forEach {
            item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                UserCardContent(
                    item,
                    user,
                    busy,
                    selectedUser,
                    api,
                    confirmMessage,
                    confirmAction
                )
            }
        }
    }
        if (selectedTab.value == "comments") {
        comments.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            CommentCardContent(
                item,
                scope,
                busy,
                api,
                errorText,
                infoText,
                reloadCount,
                confirmMessage,
                confirmAction
            )
        }
    }
    }
    if (selectedTab.value == "messages") {
        messages.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("#${item.id} · ${item.createdAt}")
                Text("${item.senderNickname} #${item.senderId} → ${item.receiverNickname} #${item.receiverId}")
                // For IMAGE messages the content is an image reference resolved through
                // ApiClient.imageUrl; any other type is shown as text.
                if (item.contentType == "IMAGE") {
                    AsyncImage(
                        model = ApiClient.imageUrl(item.content),
                        contentDescription = "聊天图片",
                        modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)
                    )
                } else Text(item.content)
                TextButton({
                    // The delete runs only after the user confirms the dialog.
                    askConfirm(confirmMessage, confirmAction, "删除聊天记录 #${item.id}？双方历史中的此消息会移除。") {
                        api.deleteMessage(item.id)
                    }
                }, enabled = !busy.value) { Text("删除") }
            }
        }
    }
    }
    if (selectedTab.value == "audit") {
        auditLogs.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("#${item.id} · 管理员 #${item.actorId} · ${item.createdAt}")
                Text("${item.action} · ${item.target}")
                Text(item.details)
                TextButton({
                    // The delete runs only after confirmation, as with messages.
                    askConfirm(confirmMessage, confirmAction, "删除日志 #${item.id}？系统会另记删除行为的日志。") {
                        api.deleteAudit(item.id)
                    }
                }, enabled = !busy.value) { Text("删除") }
            }
        }
    }
    }
    // Pages are shown 1-based. maxOf keeps an empty result at "1/1" instead of "1/0".
    Text("共 ${totalCount.longValue} 条 · 第 ${pageIndex.intValue + 1}/${maxOf(1, pageCount.intValue)} 页")
    Row {
        // Disabled on the first page, so pageIndex never goes below 0.
        TextButton(
            onClick = { pageIndex.intValue = pageIndex.intValue - 1 },
            enabled = !busy.value && pageIndex.intValue > 0
        ) { Text("上一页") }
        // Disabled on the last page, and also when pageCount is 0.
        TextButton(
            onClick = { pageIndex.intValue = pageIndex.intValue + 1 },
            enabled = !busy.value && pageIndex.intValue + 1 < pageCount.intValue
        ) { Text("下一页") }
    }
    }
}
