/*
 * Picks and draws the current screen of the app from remembered Compose state instead of a
 * navigation library. NavGraph shows the splash once, then a column holding a connection banner
 * above AppNavigation. AppNavigation keeps the current screen as a string and switches between a
 * logged-out set of screens and a logged-in set. The auth view model's login state resets that
 * string whenever it changes. A returnToNotifications flag makes screens opened from the
 * notifications list go back to that list.
 */
package com.bravavo.apps.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bravavo.apps.ui.auth.LoginScreen
import com.bravavo.apps.ui.auth.RegisterScreen
import com.bravavo.apps.ui.blog.ArticleScreen
import com.bravavo.apps.ui.client.ConnectionBanner
import com.bravavo.apps.ui.client.FeedbackInboxScreen
import com.bravavo.apps.ui.client.FeedbackScreen
import com.bravavo.apps.ui.client.NotificationsScreen
import com.bravavo.apps.ui.client.PrivacyScreen
import com.bravavo.apps.ui.client.UpdatesScreen
import com.bravavo.apps.ui.message.ChatScreen
import com.bravavo.apps.ui.message.FriendListScreen
import com.bravavo.apps.ui.message.FriendRequestsScreen
import com.bravavo.apps.ui.message.SearchUserScreen
import com.bravavo.apps.ui.profile.EditProfileScreen
import com.bravavo.apps.ui.profile.PasswordScreen
import com.bravavo.apps.ui.profile.SettingsScreen
import com.bravavo.apps.ui.profile.ThemeScreen
import com.bravavo.apps.ui.shared.PlatformBackHandler
import com.bravavo.apps.ui.shared.SystemBars
import com.bravavo.apps.ui.splash.SplashScreen
import com.bravavo.apps.viewmodel.AiViewModel
import com.bravavo.apps.viewmodel.AuthViewModel
import com.bravavo.apps.viewmodel.MessageViewModel

/**
 * The default AuthViewModel comes from viewModel, so it is scoped to the surrounding
 * ViewModelStoreOwner and not to this composable.
 */
@Composable
fun NavGraph(
    model: AuthViewModel = viewModel { AuthViewModel() }
) {
    // Nothing here sets showSplash back to true, so the splash shows once per remembered state;
    // the early return keeps the rest from composing until then.
    var showSplash by remember { mutableStateOf(true) }
    if (showSplash) {
        SplashScreen { showSplash = false }
        return
    }

    SystemBars(dark = true)
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ConnectionBanner()

        // weight(1f) gives the navigation area all the height left after the banner.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            AppNavigation(model)
        }
    }
}

@Composable
private fun AppNavigation(model: AuthViewModel) {
    // Collecting state here recomposes the navigation on each auth change, including user, email
    // and role.
    val authState by model.state.collectAsState()
    var tab by remember { mutableStateOf("博客") }
    // A screen value that no branch names falls to the else branch: LoginScreen when logged out,
    // MainTabScreen when logged in.
    var screen by remember { mutableStateOf("login") }
    // Set when a screen was opened from the notifications list, so going back returns there
    var returnToNotifications by remember { mutableStateOf(false) }
    // Null when an article is opened from the main tabs by slug alone; notification replies set
    // both id and slug.
    var articleId by remember { mutableStateOf<Long?>(null) }
    var articleSlug by remember { mutableStateOf("") }
    var chatFriendId by remember { mutableLongStateOf(0L) }
    var chatFriendName by remember { mutableStateOf("") }

    // Both friend fields are set before screen, so ChatScreen reads the new friend in the same
    // recomposition.
    fun chat(friendId: Long, friendName: String) {
        chatFriendId = friendId
        chatFriendName = friendName
        screen = "chat"
    }

    // Runs on first composition and on each login change, e.g. logging out from the password
    // screen sets isLoggedIn false, so screen becomes "login", the tab is reset and the
    // notifications flag is cleared.
    LaunchedEffect(authState.isLoggedIn) {
        screen = if (authState.isLoggedIn) "main" else "login"
        tab = "博客"
        returnToNotifications = false
    }

    // Disabled on "login" and "main" so the platform handles back there. Screens not listed go to
    // "main" when logged in, or "login" when not, e.g. "forgot" goes to "login" and "search" goes
    // to "main".
    PlatformBackHandler(enabled = screen !in listOf("login", "main")) {
        val previous = screen
        screen = when (screen) {
            "article", "requests", "chat" -> if (returnToNotifications) "notifications" else "main"
            "privacy", "updates", "feedback", "theme", "password" -> "settings"
            else -> if (authState.isLoggedIn) "main" else "login"
        }
        // The flag is cleared only when leaving a screen the notifications list can open, e.g.
        // back from an article opened there shows "notifications" with the flag now false.
        if (previous in listOf("notifications", "chat", "article", "requests")) returnToNotifications = false
    }

    // While logged out only register, forgot and login can show; the return keeps the logged-in
    // screens and their view models from composing.
    if (!authState.isLoggedIn) {
        when (screen) {
            "register" -> RegisterScreen(model, { screen = "login" }) { screen = "main" }
            "forgot" -> PasswordScreen(true, "", { screen = "login" }) {
                // A finished reset logs out before going to login, so no session from the reset is
                // kept.
                model.logout()
                screen = "login"
            }
            else -> LoginScreen(model, { screen = "register" }, { screen = "main" }) { screen = "forgot" }
        }
        return
    }

    // View models are recreated whenever the signed-in user changes
    key(authState.user?.id) {
        // Because these remember calls sit inside key, a different user id gives fresh
        // MessageViewModel and AiViewModel instances.
        val messageViewModel = remember { MessageViewModel() }
        val aiViewModel = remember { AiViewModel() }
        // onDispose runs when the user id changes or this tree leaves composition, closing the AI
        // model and resetting the message model.
        DisposableEffect(Unit) { onDispose { aiViewModel.close(); messageViewModel.reset() } }
        val onBack: () -> Unit = {
            screen = if (returnToNotifications) "notifications" else "main"
            returnToNotifications = false
        }
        // "edit" and "privacy" draw nothing if there is no user, and "feedbackInbox" draws nothing
        // unless the role is SUPER_ADMIN. In "privacy" a new session goes to the auth model first,
        // then the message socket reconnects.
        when (screen) {
            "search" -> SearchUserScreen(messageViewModel, onBack)
            "article" -> ArticleScreen(articleSlug, onBack, articleId)
            "friends" -> FriendListScreen(messageViewModel, onBack) { id, name -> chat(id, name) }
            "requests" -> FriendRequestsScreen(messageViewModel, onBack)
            "chat" -> ChatScreen(chatFriendId, chatFriendName, messageViewModel, onBack)
            "edit" -> authState.user?.let { EditProfileScreen(it, onBack, model::setUser) }
            "theme" -> ThemeScreen { screen = "settings" }
            "password" -> PasswordScreen(false, authState.user?.email.orEmpty(), { screen = "settings" }) {
                // Only logout is called here; the login effect above then sets screen to "login".
                model.logout()
            }
            "notifications" -> NotificationsScreen(
                back = {
                    screen = "main"
                    returnToNotifications = false
                },
                onRequests = {
                    returnToNotifications = true
                    screen = "requests"
                },
                onChat = { id, name ->
                    returnToNotifications = true
                    chat(id, name)
                },
                onReply = { slug, id ->
                    returnToNotifications = true
                    articleSlug = slug
                    articleId = id
                    screen = "article"
                }
            )
            "settings" -> SettingsScreen(
                onBack = onBack,
                onTheme = { screen = "theme" },
                onPassword = { screen = "password" },
                onUpdates = { screen = "updates" },
                onFeedback = { screen = "feedback" },
                onPrivacy = { screen = "privacy" }
            )
            "updates" -> UpdatesScreen { screen = "settings" }
            "feedback" -> FeedbackScreen { screen = "settings" }
            "feedbackInbox" -> if (authState.user?.role == "SUPER_ADMIN") FeedbackInboxScreen(onBack)
            "privacy" -> authState.user?.let { user ->
                PrivacyScreen(
                    user = user,
                    back = { screen = "settings" },
                    onSession = { session ->
                        model.accept(session)
                        messageViewModel.reconnectSocket()
                    },
                    onClosed = model::logout
                )
            }
            else -> MainTabScreen(
                auth = model,
                message = messageViewModel,
                ai = aiViewModel,
                tab = tab,
                onTab = { tab = it },
                onArticle = { slug ->
                    articleId = null
                    articleSlug = slug
                    screen = "article"
                },
                onChat = { id, name -> chat(id, name) },
                onSearch = { screen = "search" },
                onFriends = { screen = "friends" },
                onRequests = { screen = "requests" },
                onEdit = { screen = "edit" },
                onSettings = { screen = "settings" },
                onNotifications = {
                    returnToNotifications = false
                    screen = "notifications"
                },
                onFeedbackInbox = { screen = "feedbackInbox" }
            )
        }
    }
}
