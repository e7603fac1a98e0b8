package com.bravavo.apps

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.util.TokenManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.LoginDto
import stub.StubServer
import java.time.Duration

/**
 * The host's part under Robolectric, which has no launcher: starts the manifest's providers,
 * points the app at the API server and launches MainActivity; then reads and drives the Compose
 * semantics tree of every window (activity, dialogs, menus) as a user would.
 */
class AppHost(baseUrl: String, session: LoginDto? = null) {
    val controller: ActivityController<MainActivity>

    init {
        ApiClient.baseUrl = baseUrl
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        @Suppress("UNCHECKED_CAST")
        info.providers?.forEach { Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority) }
        // A stored session, as an earlier sign-in on this device would have left it.
        session?.let { TokenManager().apply { saveTokens(it.accessToken, it.refreshToken); saveUserId(it.user.id) } }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Lets the splash run out: the login screen or, with a stored session, the main tabs. */
    fun pastSplash(): AppHost = apply { waitUntil("splash ended") { has("登录账号") || has("我的", exact = true) } }

    val activity: MainActivity get() = controller.get()

    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = (field.get(global) as List<View>).filter { it.isShown }
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        views.forEach(::walk)
        return found
    }

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /** Everything a node shows or says: texts, field contents and content descriptions. */
    fun label(node: SemanticsNode): String = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    fun texts(): List<String> = nodes().map(::label).filter { it.isNotBlank() }

    /** Lets the main looper run for [millis] of its clock while network calls run on real threads. */
    fun idle(millis: Long = 50) {
        // Compose lays out in its draw pass, which Robolectric may not run after a screen change:
        // pending measure and layout are done here, as compose ui-test does while waiting.
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(5)
    }

    fun find(text: String, exact: Boolean = false): SemanticsNode? =
        nodes().firstOrNull { node -> label(node).let { if (exact) it == text else it.contains(text) } }

    fun has(text: String, exact: Boolean = false) = find(text, exact) != null

    fun waitFor(text: String, exact: Boolean = false, timeoutMs: Long = 20_000): SemanticsNode {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            find(text, exact)?.let { return it }
            idle()
        }
        throw AssertionError("\"$text\" not shown; the screen shows: ${texts()}")
    }

    fun waitUntil(what: String, timeoutMs: Long = 20_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (check()) return
            idle()
        }
        throw AssertionError("$what did not happen; the screen shows: ${texts()}")
    }

    fun waitGone(text: String, exact: Boolean = false) = waitUntil("\"$text\" gone") { !has(text, exact) }

    fun enabled(node: SemanticsNode) = !node.config.contains(SemanticsProperties.Disabled)

    /** Clicks the first enabled node with an OnClick action that shows [text]. */
    fun click(text: String, exact: Boolean = false) {
        waitUntil("\"$text\" clickable") {
            nodes().any { label(it).let { l -> if (exact) l == text else l.contains(text) } && it.config.contains(SemanticsActions.OnClick) && enabled(it) }
        }
        val node = nodes().first { label(it).let { l -> if (exact) l == text else l.contains(text) } && it.config.contains(SemanticsActions.OnClick) && enabled(it) }
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label] (the n-th such field). */
    fun type(label: String, value: String, index: Int = 0) {
        waitUntil("field \"$label\"") { fields(label).size > index }
        fields(label)[index].config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    private fun fields(label: String) = nodes().filter {
        it.config.contains(SemanticsActions.SetText) && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true
    }

    fun pressBack() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Answers the image picker the app has just launched with [bytes] behind a content URI. */
    fun pickImage(bytes: ByteArray) {
        val uri = Uri.parse("content://com.bravavo.apps.test/picked.png")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        val started = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no picker launched")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /**
     * Ends the activity and lets the main looper run out its callbacks: Compose's main dispatcher
     * outlives a test, and a frame still pending when the next test starts would never come.
     */
    fun close() {
        controller.pause().stop().destroy()
        idle(1000)
    }
}

/** A user on the stub server and a session for them, made directly in its store. */
fun StubServer.user(email: String, nickname: String, password: String = "secret1", role: String = "USER"): LoginDto =
    store.tx { issue(userByEmail(email) ?: createUser(email, nickname, password, role)) }

fun StubServer.admin(): LoginDto = store.tx { issue(userByEmail(settings.adminEmail)!!) }
