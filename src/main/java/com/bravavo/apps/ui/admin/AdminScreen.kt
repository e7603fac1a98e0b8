/*
 * Builds the admin console as a Compose screen: AdminScreen owns all the state, AdminPageContent
 * draws the tabs, filters, article editor, lists and paging from it, and the card composables add
 * actions for each row. A LaunchedEffect keyed on tab, page and a refresh counter fetches the
 * current tab's records from AdminApi, so a change to any of the three reloads the view. Writes go
 * through runAdminTask, which skips work while busy is set, puts failures into the error text and
 * bumps the refresh counter on success. Destructive actions are queued with askConfirm and run
 * only when the user accepts the Confirm dialog drawn by AdminScreen.
 */
package com.bravavo.apps.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminArticle
import com.bravavo.apps.data.model.AdminAudit
import com.bravavo.apps.data.model.AdminComment
import com.bravavo.apps.data.model.AdminMessage
import com.bravavo.apps.data.model.AdminUser
import com.bravavo.apps.data.model.User
import com.bravavo.apps.ui.shared.Confirm
import com.bravavo.apps.ui.shared.Page
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.ui.shared.AppIcon
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.Field
import com.bravavo.apps.ui.shared.Markdown
import com.bravavo.apps.ui.shared.PickedImage
import com.bravavo.apps.ui.shared.currentDateIso
import com.bravavo.apps.ui.shared.rememberImagePicker
import com.bravavo.apps.ui.theme.CoffeeDark
import com.bravavo.apps.ui.theme.TextBrown
import androidx.compose.material3.MaterialTheme

/**
 * Upper bound on article body length in characters, enforced both when typing in the body field
 * and when insertArticleImage adds image Markdown.
 */
private const val MAX_ARTICLE_LENGTH = 200000

/**
 * Keeps all screen state in remember slots and passes the holders themselves down, so children can
 * both read and write them; onUserUpdated is forwarded to the user editor.
 */
@Composable
fun AdminScreen(current: User, onUserUpdated: (User) -> Unit) {
    val api = remember { AdminApi() }
    val scope = rememberCoroutineScope()
    // Tab keys used here are articles, comments, users, messages and audit; any other value makes
    // the loader fetch nothing.
    val tab = remember { mutableStateOf("articles") }
    // page is zero-based; the loader sends it to the paged endpoints and the footer shows it plus
    // one.
    val page = remember { mutableIntStateOf(0) }
    val pages = remember { mutableIntStateOf(0) }
    val total = remember { mutableLongStateOf(0L) }
    // Bumped by one after each successful write or search, which restarts the LaunchedEffect below
    // even when tab and page are unchanged.
    val refresh = remember { mutableIntStateOf(0) }
    // Shared by loads and writes: while true, most buttons are disabled and runAdminTask refuses
    // to start another task.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Success notice; runAdminTask clears it when a task starts, and the loader never touches it,
    // so a notice set inside a task survives the reload that follows.
    val infoText = remember { mutableStateOf("") }
    val articles = remember { mutableStateOf(emptyList<AdminArticle>()) }
    val users = remember { mutableStateOf(emptyList<AdminUser>()) }
    val comments = remember { mutableStateOf(emptyList<AdminComment>()) }
    val messages = remember { mutableStateOf(emptyList<AdminMessage>()) }
    val logs = remember { mutableStateOf(emptyList<AdminAudit>()) }
    // A non-null article switches the articles tab from the list to the editor; a non-null
    // selectedUser likewise opens the user form above the user list.
    val selectedArticle = remember { mutableStateOf<AdminArticle?>(null) }
    val selectedUser = remember { mutableStateOf<AdminUser?>(null) }
    val previewOpen = remember { mutableStateOf(false) }
    // userQuery becomes the q filter; the slug, ID and date fields below are extra filters for
    // comments and messages.
    val userQuery = remember { mutableStateOf("") }
    val slugQuery = remember { mutableStateOf("") }
    val userIdQuery = remember { mutableStateOf("") }
    val peerIdQuery = remember { mutableStateOf("") }
    val fromQuery = remember { mutableStateOf("") }
    val toQuery = remember { mutableStateOf("") }
    // Filters actually sent to the API; only the Search button copies the query fields in here, so
    // typing alone does not reload.
    val filters = remember { mutableStateOf(emptyMap<String, String>()) }
    // pendingMessage and pendingAction form one confirmation request: a non-null message shows the
    // Confirm dialog, and the action runs if it is accepted.
    val pendingMessage = remember { mutableStateOf<String?>(null) }
    val pendingAction = remember { mutableStateOf<(suspend () -> Unit)?>(null) }

    // Reloads the selected tab whenever the tab, the page or the refresh counter changes.
    LaunchedEffect(tab.value, page.intValue, refresh.intValue) {
        // Set before the fetch so the buttons are disabled while it runs; the finally block clears
        // it after success, failure or cancellation.
        busy.value = true
        error.value = null
        try {
            when (tab.value) {
                "articles" -> {
                    // Articles come back as one unpaged list, so total is its size and pages is
                    // fixed at 1, which keeps the next-page button disabled.
                    articles.value = api.articles()
                    total.longValue = articles.value.size.toLong()
                    pages.intValue = 1
                }
                "comments" -> {
                    // Comments are filtered by the q and slug entries; a missing key is sent as an
                    // empty string through orEmpty.
                    api.comments(filters.value["q"].orEmpty(), filters.value["slug"].orEmpty(), page.intValue).also {
                        comments.value = it.records
                        total.longValue = it.total
                        pages.intValue = it.totalPages
                    }
                }
                "messages" -> {
                    // Messages get the whole filter map (q, userId, peerId, from, to), including
                    // entries whose value is empty.
                    api.messages(filters.value, page.intValue).also {
                        messages.value = it.records
                        total.longValue = it.total
                        pages.intValue = it.totalPages
                    }
                }
                "audit" -> {
                    // The audit log takes no filters, only the page.
                    api.audit(page.intValue).also {
                        logs.value = it.records
                        total.longValue = it.total
                        pages.intValue = it.totalPages
                    }
                }
                "users" -> {
                    // Users are searched by the q entry only.
                    api.users(filters.value["q"].orEmpty(), page.intValue).also {
                        users.value = it.records
                        total.longValue = it.total
                        pages.intValue = it.totalPages
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            // error here is the state again, because the exception name in the previous catch
            // shadows it only inside that branch; a null message clears the error text.
            error.value = e.message
        } finally {
            busy.value = false
        }
    }

    // The page body receives the raw state holders so its buttons can write them directly.
    Page("管理中心") {
        AdminPageContent(
            scope,
            busy,
            tab,
            page,
            selectedArticle,
            selectedUser,
            filters,
            userQuery,
            infoText,
            error,
            previewOpen,
            articles,
            api,
            refresh,
            pendingMessage,
            pendingAction,
            slugQuery,
            userIdQuery,
            peerIdQuery,
            fromQuery,
            toQuery,
            current,
            onUserUpdated,
            users,
            comments,
            messages,
            logs,
            total,
            pages,
        )
    }

    // Composed after Page while a prompt is pending. Dismiss clears the request; confirm reads the
    // action first, clears both states so the dialog closes, then runs the action through
    // runAdminTask with reload on.
    pendingMessage.value?.let { message ->
        Confirm(
            message = message,
            onDismiss = {
                pendingMessage.value = null
                pendingAction.value = null
            },
            onConfirm = {
                val action = pendingAction.value
                pendingMessage.value = null
                pendingAction.value = null
                if (action != null) runAdminTask(scope, busy, error, infoText, refresh, block = action)
            },
        )
    }
}

/**
 * Plain accessors over state holders; each one only reads or writes the value of the holder it is
 * given.
 */
private fun readString(state: MutableState<String>): String = state.value

private fun readInt(state: MutableIntState): Int = state.intValue

private fun readLong(state: MutableLongState): Long = state.longValue

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setNotice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRefresh(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPrompt(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setAction(state: MutableState<(suspend () -> Unit)?>, value: suspend () -> Unit) {
    state.value = value
}

private fun readArticles(state: MutableState<List<AdminArticle>>): List<AdminArticle> = state.value

private fun readUsers(state: MutableState<List<AdminUser>>): List<AdminUser> = state.value

private fun readComments(state: MutableState<List<AdminComment>>): List<AdminComment> = state.value

private fun readMessages(state: MutableState<List<AdminMessage>>): List<AdminMessage> = state.value

private fun readAudits(state: MutableState<List<AdminAudit>>): List<AdminAudit> = state.value

private fun readArticle(state: MutableState<AdminArticle?>): AdminArticle? = state.value

private fun readUser(state: MutableState<AdminUser?>): AdminUser? = state.value

private fun readStringMap(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun readAction(state: MutableState<suspend () -> Unit>): suspend () -> Unit = state.value

/**
 * 重複実行を防ぎ、busy と成功時リロードを一箇所で担う。
 */
private fun runAdminTask(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String>,
    refresh: MutableIntState,
    reload: Boolean = true,
    block: suspend () -> Unit,
) {
    // Returns without launching when busy is already true, so a click during a load or another
    // task is dropped without any message.
    if (readBoolean(busy)) return
    scope.launch {
        // Error and notice are cleared before the block runs, so any notice the block writes
        // itself is what remains afterwards.
        setBusy(busy,true)
        setError(error,null)
        setNotice(notice,"")
        try {
            block()
            // Only a successful block with reload true bumps refresh, for example from 3 to 4,
            // which restarts the loader in AdminScreen; the image upload passes false and so
            // triggers no fetch.
            if (reload) setRefresh(refresh,readInt(refresh)+1)
        } catch (e: CancellationException) {
            // Rethrown so the finally still clears busy but no error text appears.
            throw e
        } catch (e: Exception) {
            setError(error,e.message)
        } finally { setBusy(busy,false) }
    }
}

/**
 * Only records the prompt and the action; nothing runs until the dialog is confirmed, and a second
 * call before that replaces the pending request.
 */
private fun askConfirm(prompt: MutableState<String?>, action: MutableState<(suspend () -> Unit)?>, text: String, block: suspend () -> Unit) {
    setPrompt(prompt,text)
    setAction(action,block)
}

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
    // Horizontal scroll lets the five tabs extend past the screen width.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top
    ) {
    // Each pair is the tab key the loader switches on and the label shown for it.
    listOf("articles" to "文章", "comments" to "评论", "users" to "用户", "messages" to "聊天记录", "audit" to "操作日志").forEach { (tab, label) ->
        val tabClick = remember(tab) {
        {
            // Switching tab resets the page, both selections, the sent filters, the main search
            // text and the notice; the slug, ID and date query fields keep their text.
            selectedTab.value = tab
            pageIndex.intValue = 0
            selectedArticle.value = null
            selectedUser.value = null
            params.value = emptyMap()
            userQuery.value = ""
            infoText.value = ""
        }
    }
        // Tabs are disabled while busy; the selected one gets a tinted background and the dark
        // content color.
        TextButton(
            onClick = tabClick,
            modifier = Modifier.background(
                if (selectedTab.value == tab) CoffeeDark.copy(alpha = 0.08f) else Color.Transparent,
                RoundedCornerShape(9.dp)
            ),
            enabled = !busy.value,
            colors = ButtonDefaults.textButtonColors(contentColor = if (selectedTab.value == tab) CoffeeDark else TextBrown)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The audit tab falls through to the else branch and gets the log icon.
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
    // Status lines shared by every tab: the error, a non-blank notice and a busy marker.
    ErrorText(errorText.value)
    if (infoText.value.isNotBlank()) Text(infoText.value)
    if (busy.value) Text("处理中…")
    // On the articles tab there is no count or paging footer; those exist only on the other tabs.
    if (selectedTab.value == "articles") {
        val article = selectedArticle.value
        if (article == null) {
        val createClick = remember {
        {
            // A new draft starts with the current date from currentDateIso and every other field
            // at its default, with the preview closed.
            selectedArticle.value = AdminArticle(publishedAt = currentDateIso())
            previewOpen.value = false
        }
    }
        Button(onClick = createClick, enabled = !busy.value) { Text("新建文章") }
        articles.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            // articleCard gets the shared state so its actions go through runAdminTask and
            // askConfirm like the rest of the screen.
            articleCard(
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
        val focusManager = LocalFocusManager.current
        // The body has its own TextFieldValue so the cursor and selection persist; it is rebuilt
        // with the cursor at the end only when article.version changes, not on ordinary field
        // edits.
        val bodyValue =
            remember(article.version) {
            mutableStateOf(
                TextFieldValue(
                    article.content.orEmpty(),
                    TextRange(article.content.orEmpty().length)
                )
            )
        }
        // uploading is handed to uploadPickedImage and here only changes the picker button label.
        val uploading = remember { mutableStateOf(false) }
        val imageError = remember { mutableStateOf<String?>(null) }
        val onImageError = remember { { message: String -> imageError.value = message } }
        // A null image or a busy screen does nothing. An image over 5 * 1024 * 1024 = 5,242,880
        // bytes gets an error message and is never uploaded; otherwise the upload runs with reload
        // false.
        val launchImagePicker = remember(scope, bodyValue) {
        { image: PickedImage? ->
            if (image != null && !busy.value) {
                if (image.bytes.size > 5 * 1024 * 1024) imageError.value = "图片不能超过 5 MB"
                else runAdminTask(scope, busy, errorText, infoText, reloadCount, false) {
                    imageError.value = null
                    uploadPickedImage(api, image, uploading, bodyValue, selectedArticle, imageError)
                }
            }
        }
    }
        // Picker failures go to imageError, and picked images go to launchImagePicker.
        val pickImage = rememberImagePicker(onImageError, launchImagePicker)
        // Leaving the editor discards unsaved edits, since they live only in selectedArticle.
        TextButton(onClick = { selectedArticle.value = null }, enabled = !busy.value) { Text("返回列表") }
        // The slug can be edited only while the article has no version; the title, category,
        // author and summary fields below cut input at 200, 60, 100 and 500 characters, and the
        // date is not checked.
        Field("文章地址（英文小写与连字符）", article.slug, {
            value ->
            selectedArticle.value = article.copy(slug = value)
        }, enabled = article.version == null && !busy.value)
        Field(
            "文章标题",
            article.title,
            {
                value ->
                selectedArticle.value = article.copy(title = value.take(200))
            })
        Field("分类", article.category, {
            value ->
            selectedArticle.value = article.copy(category = value.take(60))
        })
        Field("发布日期（YYYY-MM-DD）", article.publishedAt, {
            value ->
            selectedArticle.value = article.copy(publishedAt = value)
        })
        Field("作者", article.author, {
            value ->
            selectedArticle.value = article.copy(author = value.take(100))
        })
        Field("摘要", article.summary, {
            value ->
            selectedArticle.value = article.copy(summary = value.take(500))
        }, multiline = true)
        // An edit that would make the body longer than MAX_ARTICLE_LENGTH is dropped whole rather
        // than cut, so pasting 20 characters into a 199,990-character body leaves it unchanged.
        OutlinedTextField(
            value = bodyValue.value,
            onValueChange = {
                value ->
                if (value.text.length <= MAX_ARTICLE_LENGTH) {
                    bodyValue.value = value
                    // Copies the current selection and does nothing if it has been cleared.
                    selectedArticle.value = selectedArticle.value?.copy(content = value.text)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            readOnly = busy.value,
            label = { Text("正文") },
            minLines = 5
        )
        Row {
            // Clears the last image error before opening the picker.
            TextButton(onClick = {
                imageError.value = null
                pickImage()
            }, enabled = !busy.value) {
                ActionLabel(
                    if (uploading.value) "上传图片中…" else "插入图片",
                    AppSymbol.Image
                )
            }
            // The preview toggle stays enabled even while busy.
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
        // Keyed on article because the lambda captures it. With a narrower key, the button
        // would save an older snapshot of the edits.
        val saveClick = remember(article, focusManager, scope) {
        {
                              // If busy is already set, the click only clears focus, because
                              // runAdminTask drops the task.
                              focusManager.clearFocus()
            runAdminTask(scope, busy, errorText, infoText, reloadCount) {
                              saveAsDraft(api, article, selectedArticle, infoText)
            }
        }
    }
        // Save and Publish both need a non-blank slug and title. They differ only in the status
        // they save: draft or published.
        Button(
            onClick = saveClick,
              enabled = !busy.value && article.slug.isNotBlank() && article.title.isNotBlank()
        ) {
                  Text("保存")
              }
        val publishClick = remember(article, focusManager, scope) {
        {
                              focusManager.clearFocus()
            runAdminTask(scope, busy, errorText, infoText, reloadCount) {
                              publishArticle(api, article, selectedArticle, infoText)
            }
        }
    }
        TextButton(
            onClick = publishClick,
              enabled = !busy.value && article.slug.isNotBlank() && article.title.isNotBlank()
        ) {
                  Text("发布")
              }
          }
        // The preview renders article.content, which the body field keeps in step with its text.
        if (previewOpen.value) Markdown(article.content.orEmpty(), true)
    }
    } else {
        // Every non-article tab except audit gets a search area, whose first field edits
        // userQuery.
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
                    // The ID fields keep only digits, so pasted text like 12a3 becomes 123.
                    value ->
                    userIdQuery.value = value.filter { it.isDigit() }
                })
        Field("对方ID（可选）", peerIdQuery.value, {
                value ->
                peerIdQuery.value = value.filter { it.isDigit() }
            })
        // The date bounds are passed through unchecked, in the format the label shows.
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
        // Builds the filter map from every query field and keeps slug only on the comments tab,
        // then resets to the first page and bumps refresh so the loader runs even if the page was
        // already zero.
        Button(onClick = {
            params.value = mapOf("q" to userQuery.value, "slug" to slugQuery.value, "userId" to userIdQuery.value, "peerId" to peerIdQuery.value, "from" to fromQuery.value, "to" to toQuery.value).filterKeys { it != "slug" || selectedTab.value == "comments" }
            if (selectedTab.value == "messages") {
                params.value = params.value.filterKeys { it != "slug" }
            }
            pageIndex.intValue = 0
            reloadCount.intValue = reloadCount.intValue + 1
        }, enabled = !busy.value) { Text("搜索") }
    }
    // On the users tab, a selected user shows an edit form above the list.
    if (selectedTab.value == "users") {
        val selected = selectedUser.value
        if (selected != null) {
            // Nickname and bio edits copy the captured selection, capped at 64 and 500 characters.
            Field(
                "用户昵称",
                selected.nickname,
                { value -> selectedUser.value = selected.copy(nickname = value.take(64)) })
        Field("用户简介", selected.bio.orEmpty(), { value ->
                selectedUser.value = selected.copy(bio = value.take(500))
            }, multiline = true)
        // Saving hands the edited user, the signed-in user, onUserChanged and selectedUser to
        // updateUser, then reloads the list on success.
        Button(onClick = {
                runAdminTask(
                    scope,
                    busy,
                    errorText,
                    infoText,
                    reloadCount
                ) {
                    updateUser(api, selected, user, onUserChanged, selectedUser, infoText)
                }
            }, enabled = !busy.value) { Text("保存") }
        TextButton(onClick = { selectedUser.value = null }) { Text("关闭") }
    }
        users.value.forEach {
            item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                // Selecting a card loads that user into the form; disable and delete go through
                // askConfirm.
                UserCard(item, user, busy.value, api, { selectedUser.value = it }) { text, block ->
                    askConfirm(confirmMessage, confirmAction, text, block)
                }
            }
        }
    }
        if (selectedTab.value == "comments") {
        comments.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            // CommentActions works on the state holders so its hide action can write its own
            // notice.
            CommentActions(
                item,
                scope,
                busy,
                api,
                infoText,
                errorText,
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
                // Each row shows the message id and time, then sender and receiver with nickname
                // and id.
                Text("#${item.id} · ${item.createdAt}")
                Text("${item.senderNickname} #${item.senderId} → ${item.receiverNickname} #${item.receiverId}")
                // For IMAGE messages the content is turned into a URL by ApiClient.imageUrl and
                // shown up to 240 dp tall; any other type prints the content as text.
                if (item.contentType == "IMAGE") {
                    AsyncImage(
                        model = ApiClient.imageUrl(item.content),
                        contentDescription = "聊天图片",
                        modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)
                    )
                } else Text(item.content)
                TextButton({
                    // The deletion waits for confirmation, then the list reloads.
                    askConfirm(confirmMessage, confirmAction, "删除聊天记录 #${item.id}？双方历史中的此消息会移除。") {
                        deleteMessage(api, item)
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
                    // Same confirm-then-reload flow as the message delete.
                    askConfirm(confirmMessage, confirmAction, "删除日志 #${item.id}？系统会另记删除行为的日志。") {
                        deleteAuditLog(api, item)
                    }
                }, enabled = !busy.value) { Text("删除") }
            }
        }
    }
    }
    // The page is shown one-based with at least one page, so a total of 0 and a pageCount of 0
    // read 第 1/1 页.
    Text("共 ${totalCount.longValue} 条 · 第 ${pageIndex.intValue + 1}/${maxOf(1, pageCount.intValue)} 页")
    // Previous is enabled from page 1 on, and next only while page + 1 < pageCount; with pageCount
    // 3 that allows pages 0 to 2. Each change restarts the loader.
    Row {
        TextButton(
            onClick = { pageIndex.intValue = pageIndex.intValue - 1 },
            enabled = !busy.value && pageIndex.intValue > 0
        ) { Text("上一页") }
        TextButton(
            onClick = { pageIndex.intValue = pageIndex.intValue + 1 },
            enabled = !busy.value && pageIndex.intValue + 1 < pageCount.intValue
        ) { Text("下一页") }
    }
    }
}

// Switches to another admin section and resets paging, selection, extras, filter and search.
private fun switchSection(
  newSection: String,
  section: MutableState<String>,
  page: MutableIntState,
  selectedArticle: MutableState<AdminArticle?>,
  selectedUser: MutableState<AdminUser?>,
  extras: MutableState<Map<String, String>>,
  filter: MutableState<String>,
  searchQuery: MutableState<String>,
) {
  section.value = newSection
  page.intValue = 0
  selectedArticle.value = null
  selectedUser.value = null
  extras.value = emptyMap()
  filter.value = ""
  searchQuery.value = ""
}

/**
 * Card body for one article: title, status, date and slug, plus two actions. The first runs
 * loadEditorArticle with this article, the editor state and the preview flag through runAdminTask,
 * which reloads on success; delete is queued through askConfirm.
 */
@Composable
private fun articleCard(
  article: AdminArticle,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  api: AdminApi,
  editor: MutableState<AdminArticle?>,
  preview: MutableState<Boolean>,
  error: MutableState<String?>,
  notice: MutableState<String>,
  refresh: MutableIntState,
  confirmMessage: MutableState<String?>,
  confirmAction: MutableState<(suspend () -> Unit)?>,
) {
  Column(modifier = Modifier.padding(12.dp)) {
    Text(text = article.title, style = MaterialTheme.typography.titleMedium)
    // Any status other than published is shown as a draft.
    val stateText = if (article.status == "published") "已发布" else "草稿"
    Text(
      text = "$stateText · ${article.publishedAt} · /${article.slug}",
    )
    Row(modifier = Modifier) {
      TextButton(onClick = {
        runAdminTask(scope, busy, error, notice, refresh) {
          loadEditorArticle(api, article, editor, preview)
        }
      }, enabled = !busy.value) {
        Text("发布/下线")
      }
      TextButton(onClick = {
        askConfirm(confirmMessage, confirmAction, "删除文章《${article.title}》？关联评论保留，可另行删除。") {
          deleteArticle(api, article)
        }
      }, enabled = !busy.value) {
        Text("删除")
      }
    }
  }
}

/**
 * Accessors for editor and dialog state; each one only reads or writes the value of the holder it
 * is given.
 */
internal fun editorValue(state: MutableState<TextFieldValue>): TextFieldValue {
  return state.value
}

private fun isDialogOpen(state: MutableState<Boolean>): Boolean {
  return state.value
}

internal fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) {
  state.value = open
}

private fun dialogMessage(state: MutableState<String?>): String? {
  return state.value
}

// Clears the message before running the given action.
private fun clearMessageAndRun(action: () -> Unit, message: MutableState<String?>) {
  message.value = null
  action()
}

// Card content for one user on the admin screen: the user's details plus the select,
// disable/restore and delete actions. Disabling and deleting are not offered for a
// SUPER_ADMIN or for the signed-in user.
@Composable
private fun UserCard(user: AdminUser, currentUser: User, busy: Boolean, api: AdminApi, onSelected: (AdminUser) -> Unit, onConfirm: (String, suspend () -> Unit) -> Unit) {
    Column(Modifier.padding(12.dp)) {
        Text("${user.nickname} #${user.id}"); Text("${user.email} · ${user.role} · ${if (user.disabled) "已停用" else "正常"}"); Text("注册于 ${user.createdAt}")
        Row {
            TextButton(enabled = !busy, onClick = { onSelected(user) }) { Text("运营权限") }
            // The disabled flag picks both the label and the prompt, so one button either disables
            // or restores the account.
            TextButton(enabled = !busy && user.role != "SUPER_ADMIN" && user.id != currentUser.id, onClick = { onConfirm("${if (user.disabled) "恢复" else "停用"}用户 ${user.email}？") { disableUser(api, user) } }) { Text(if (user.disabled) "恢复账号" else "停用账号") }
            TextButton(enabled = !busy && user.role != "SUPER_ADMIN" && user.id != currentUser.id, onClick = { onConfirm("删除用户 ${user.email}？好友关系会移除，历史评论和聊天保留。") { deleteUser(api, user) } }) { Text("删除", color = Color(0xFFC62828)) }
        }
    }
}

// Card content for one comment: metadata, body, and hide/delete actions.
@Composable
private fun ColumnScope.CommentActions(
  comment: AdminComment,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  api: AdminApi,
  message: MutableState<String>,
  error: MutableState<String?>,
  refresh: MutableIntState,
  confirmText: MutableState<String?>,
  confirmAction: MutableState<(suspend () -> Unit)?>,
) {
  Column(Modifier.padding(12.dp)) {
    Text("#${comment.id} · ${comment.userNickname} #${comment.userId} · ${comment.createdAt}")
    Text("/${comment.articleSlug} · ${if (comment.hidden) "已隐藏" else "可见"}${comment.parentId?.let { " · 回复 #$it" }.orEmpty()}")
    Text(comment.content)
    Row {
      // One button either hides or restores, chosen by comment.hidden; the notice is written after
      // hideComment returns, so it appears only on success, and the list then reloads.
      TextButton(
        onClick = {
          runAdminTask(scope, busy, error, message, refresh) {
            hideComment(api, comment)
            message.value = if (comment.hidden) "评论已恢复" else "评论已隐藏"
          }
        },
        enabled = !busy.value,
      ) { Text(if (comment.hidden) "恢复评论" else "隐藏评论") }
      TextButton(
        onClick = {
          askConfirm(confirmText, confirmAction, "删除评论 #${comment.id} 及其回复？") {
            deleteComment(api, comment)
            message.value = "评论已删除"
          }
        },
        enabled = !busy.value,
      ) { Text("删除") }
    }
  }
}

// Replaces the selection with a Markdown image, separated from the surrounding text by blank lines.
internal fun insertArticleImage(body: TextFieldValue, url: String): TextFieldValue {
  // min and max order the selection even if it was made backwards; the selected text is what gets
  // replaced.
  val selection = body.selection
  val prefix = body.text.substring(0, selection.min)
  val suffix = body.text.substring(selection.max)
  // Pads before the image so it starts after a blank line: nothing if the prefix is empty or
  // already ends in two newlines, one newline if it ends in one, otherwise two; after mirrors this
  // on the suffix.
  val before = when {
    prefix.isEmpty() || prefix.endsWith("\n\n") -> ""
    prefix.endsWith('\n') -> "\n"
    else -> "\n\n"
  }
  val after = when {
    suffix.isEmpty() || suffix.startsWith("\n\n") -> ""
    suffix.startsWith('\n') -> "\n"
    else -> "\n\n"
  }
  // For example, body abc with the cursor at 3 gives prefix abc and an empty suffix, so the text
  // becomes abc\n\n![图片](url) and the cursor lands right after it.
  val markdown = "$before![图片]($url)$after"
  val nextText = prefix + markdown + suffix
  // check throws IllegalStateException with this message when the result would pass
  // MAX_ARTICLE_LENGTH, so no new value is returned.
  check(nextText.length <= MAX_ARTICLE_LENGTH) { "正文已接近字数上限，请删减后再插入图片" }
  // The cursor is placed right after the inserted Markdown, including its trailing padding.
  return TextFieldValue(nextText, TextRange(prefix.length + markdown.length))
}
