package com.bravavo.apps

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Choreographer
import android.view.KeyEvent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.GlobalSnapshotManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.imageDecoderEnabled
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.util.TokenManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stub.LoginDto
import stub.StubServer
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor

/**
 * The host's part under Robolectric, which has no launcher: starts the manifest's providers,
 * points the app at the API server and launches MainActivity; then reads and drives the Compose
 * semantics tree of every window (activity, dialogs, menus) as a user would.
 */
class AppHost(baseUrl: String, session: LoginDto? = null) {
    val controller: ActivityController<MainActivity>
    private val hooked = mutableSetOf<View>()

    init {
        // Activities an earlier test left open keep view models that act on the app's shared
        // statics (ApiClient's session flag): end them first.
        open.toList().forEach { runCatching { it.close() } }
        open += this
        ApiClient.baseUrl = baseUrl
        ApiClient.sessionExpired.value = false // as in a new process
        startProviders()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A stored session, as an earlier sign-in on this device would have left it.
        session?.let { TokenManager().apply { saveTokens(it.accessToken, it.refreshToken); saveUserId(it.user.id) } }
        freshComposeDispatchers()
        // Robolectric's legacy graphics have no ImageDecoder: let coil decode with BitmapFactory.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(context).imageDecoderEnabled(false).build())
        // Frames come as the looper's clock advances (idle), so a popup that keeps asking for
        // frames can't hold the looper in one endless idle.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Compose keeps its main-thread dispatchers in statics that outlive a test, while Robolectric
     * empties the main looper and makes a new Choreographer for each test: a callback of the last
     * test that was dropped leaves them waiting for ever. Start each launch with live ones.
     */
    private fun freshComposeDispatchers() {
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        val ui = AndroidUiDispatcher::class.java
        (field(ui, "currentThread").get(null) as ThreadLocal<*>).remove()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        field(ui, "scheduledTrampolineDispatch").setBoolean(main, false)
        field(ui, "scheduledFrameDispatch").setBoolean(main, false)
        field(ui, "choreographer").set(main, Choreographer.getInstance())
        (field(GlobalSnapshotManager::class.java, "sent").get(null) as AtomicBoolean).set(false)
    }

    /**
     * Robolectric draws nothing, and Compose measures and lays out a changed screen when it is
     * drawn, in the frame that changed it (before effects that wait for the next frame run). Do
     * that pass where the window's traversal would draw, and after each idle.
     */
    private fun layout() = roots().forEach { root ->
        if (hooked.add(root.view)) root.view.viewTreeObserver.addOnPreDrawListener { if (root.hasPendingMeasureOrLayout) root.measureAndLayoutForTest(); true }
        if (root.hasPendingMeasureOrLayout) root.measureAndLayoutForTest()
    }

    companion object {
        private val open = mutableListOf<AppHost>()

        /** Starts the manifest's content providers, which Robolectric leaves to the host. */
        fun startProviders() {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            @Suppress("UNCHECKED_CAST")
            info.providers?.forEach { Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority) }
        }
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

    /** Lets the main looper run for [millis] of its clock while network calls run on real threads; lays out changed screens. */
    fun idle(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        layout()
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

    /** Waits for the control labelled [text] and tells whether it is disabled. */
    fun off(text: String) = !enabled(waitFor(text, exact = true))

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

    /** Types [value] into the n-th text field on screen, whatever it shows now (label, placeholder or text). */
    fun typeAt(index: Int, value: String) {
        waitUntil("text field #$index") { nodes().count { it.config.contains(SemanticsActions.SetText) } > index }
        nodes().filter { it.config.contains(SemanticsActions.SetText) }[index].config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Focuses the [index]-th text field and presses [keyCode] in it, with [meta] keys held (e.g. KeyEvent.META_CTRL_ON). */
    fun key(keyCode: Int, meta: Int = 0, index: Int = 0) {
        nodes().filter { it.config.contains(SemanticsActions.SetText) }[index].config[SemanticsActions.RequestFocus].action?.invoke()
        idle()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(0, 0, action, keyCode, 0, meta))
        idle()
    }

    /** Scrolls the first lazy list on screen to item [index]. */
    fun scrollTo(index: Int) {
        nodes().first { it.config.contains(SemanticsActions.ScrollToIndex) }.config[SemanticsActions.ScrollToIndex].action?.invoke(index)
        idle()
    }

    /** Answers the app's pending image pick (ActivityResultContracts.GetContent) with [bytes] behind a content URI. */
    fun pickImage(bytes: ByteArray) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no picker was started")
        val uri = Uri.parse("content://picker.test/image-${System.nanoTime()}")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    fun pressBack() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Ends the activity and lets the main looper run out its callbacks. */
    fun close() {
        if (!open.remove(this)) return
        controller.pause().stop().destroy()
        idle(1000)
    }
}

/** A user on the stub server and a session for them, made directly in its store. */
fun StubServer.user(email: String, nickname: String, password: String = "secret1", role: String = "USER"): LoginDto =
    store.tx { issue(userByEmail(email) ?: createUser(email, nickname, password, role)) }

fun StubServer.admin(): LoginDto = store.tx { issue(userByEmail(settings.adminEmail)!!) }

/** Posts [body] to [path] on the stub server as [who], as another client would; answers the response text. */
fun StubServer.post(path: String, who: LoginDto, body: String): String {
    val c = java.net.URL(baseUrl + path).openConnection() as java.net.HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.setRequestProperty("Authorization", "Bearer ${who.accessToken}")
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(body.toByteArray()) }
    return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
}
