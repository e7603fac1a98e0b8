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
import kotlinx.coroutines.CancellationException

private const val MAX_ARTICLE_LENGTH = 200000

@Composable
fun AdminScreen(current: User, onUserUpdated: (User) -> Unit) {
    val api = remember { AdminApi() }
    val scope = rememberCoroutineScope()
    // Must match one of the when branches below; any other value loads nothing and leaves the old
    // lists in place.
    var tab by remember { mutableStateOf("articles") }
    var page by remember { mutableIntStateOf(0) }
    var pages by remember { mutableIntStateOf(0) }
    var total by remember { mutableLongStateOf(0L) }
    var refresh by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var articles by remember { mutableStateOf(emptyList<AdminArticle>()) }
    var users by remember { mutableStateOf(emptyList<AdminUser>()) }
    var comments by remember { mutableStateOf(emptyList<AdminComment>()) }
    var messages by remember { mutableStateOf(emptyList<AdminMessage>()) }
    var logs by remember { mutableStateOf(emptyList<AdminAudit>()) }
    var selectedArticle by remember { mutableStateOf<AdminArticle?>(null) }
    var selectedUser by remember { mutableStateOf<AdminUser?>(null) }
    var showDialog by remember { mutableStateOf(false) }
    var draftTitle by remember { mutableStateOf("") }
    var draftSlug by remember { mutableStateOf("") }
    var draftAuthor by remember { mutableStateOf("") }
    var draftSummary by remember { mutableStateOf("") }
    var draftTags by remember { mutableStateOf("") }
    var draftBody by remember { mutableStateOf("") }
    var filters by remember { mutableStateOf(emptyMap<String, String>()) }
    var pendingMessage by remember { mutableStateOf<String?>(null) }
    // Held until the user confirms it in the dialog below.
    var pendingAction by remember { mutableStateOf<(suspend () -> Unit)?>(null) }

    // Reloads the selected tab whenever the tab, the page or the refresh counter changes.
    LaunchedEffect(tab, page, refresh) {
        busy = true
        error = null
        try {
            when (tab) {
                "articles" -> {
                    // Articles come back as one unpaged list, so page is ignored here and the list
                    // size is the total.
                    articles = api.articles()
                    total = articles.size.toLong()
                    pages = 1
                }
                "comments" -> {
                    // filters are read here but are not a key of the effect, so changing them
                    // reloads nothing until refresh changes.
                    api.comments(filters["q"].orEmpty(), filters["slug"].orEmpty(), page).also {
                        comments = it.records
                        total = it.total
                        pages = it.totalPages
                    }
                }
                "messages" -> {
                    api.messages(filters, page).also {
                        messages = it.records
                        total = it.total
                        pages = it.totalPages
                    }
                }
                "audit" -> {
                    api.audit(page).also {
                        logs = it.records
                        total = it.total
                        pages = it.totalPages
                    }
                }
                "users" -> {
                    api.users(filters["q"].orEmpty(), page).also {
                        users = it.records
                        total = it.total
                        pages = it.totalPages
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a load dropped on a tab, page or refresh change
            // ends quietly, without showing an error or writing its results over the newer load.
            // This parameter shadows the error state, so the general catch below uses its own
            // name.
            throw error
        } catch (e: Exception) {
            error = e.message
        } finally {
            // Runs on success, failure and cancellation, so the busy flag is always cleared.
            busy = false
        }
    }

    Page("管理中心") {
        AdminContent(
            scope,
            busy,
            tab,
            page,
            selectedArticle,
            selectedUser,
            filters,
            draftTitle,
            query,
            error,
            showDialog,
            articles,
            api,
            refresh,
            pendingMessage,
            pendingAction,
            draftSlug,
            draftAuthor,
            draftSummary,
            draftTags,
            draftBody,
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

    // A non-null message shows the dialog. Confirming reads the action before both fields are
    // cleared, since clearing first would drop it. Dismissing clears both, so no stale action runs
    // later.
    pendingMessage?.let { message ->
        Confirm(
            text = message,
            onDismiss = {
                pendingMessage = null
                pendingAction = null
            },
            onConfirm = {
                val action = pendingAction
                pendingMessage = null
                pendingAction = null
                if (action != null) runAction(scope, { busy = it }, { error = it }, { query = it }, { refresh = it }, action)
            },
        )
    }
}
