/*
 * Shared Compose building blocks for the app's screens: a page scaffold, header, menu rows, text
 * fields, dialogs, an avatar with a fallback image, an e-mail code field and a small Markdown
 * renderer. Page places OfficeHeader above a scrolling column that callers fill. CodeField keeps
 * its own sending, cooldown and error state and hands setters for them to sendCodeRequest, which
 * runs in the field's coroutine scope. Markdown goes through the text line by line, splits out
 * blog images into BlogImage and renders the remaining text with MarkdownLine, which turns links,
 * bold and inline code into styled spans. Image composables remember a failure flag keyed on their
 * URL or path, so a new address gets a fresh load attempt.
 */
package com.bravavo.apps.ui.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravavo.apps.ui.theme.TextLight
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import apps.composeapp.generated.resources.Res
import apps.composeapp.generated.resources.brand_logo
import apps.composeapp.generated.resources.default_avatar
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.api.AuthApi
import com.bravavo.apps.ui.theme.CoffeeDark
import com.bravavo.apps.ui.theme.TextDark
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.jetbrains.compose.resources.painterResource

private val emptyRowContentA: @Composable RowScope.() -> Unit = @Composable {}
private val emptyRowContentB: @Composable RowScope.() -> Unit = @Composable {}
private val searchIcon: @Composable () -> Unit = @Composable {
    AppIcon(
        symbol = AppSymbol.Search,
        modifier = Modifier.size(20.dp),
        tint = TextLight
    )
}
private val confirmButtonText: @Composable RowScope.() -> Unit = @Composable { Text("确认") }
private val cancelButtonText: @Composable RowScope.() -> Unit = @Composable { Text("取消") }
private val confirmOperationText: @Composable () -> Unit = @Composable { Text("确认操作") }
private val emailCodeLabel: @Composable () -> Unit = @Composable { Text("邮箱验证码") }

@Composable
fun BrandLogo() {
    Image(painterResource(Res.drawable.brand_logo),
        "LAOWU-CAFE Labs", Modifier.width(180.dp).height(100.dp))
}

@Composable
fun Avatar(url: String?, size: Int = 64) {
    // Keyed on url, so a changed URL resets the flag and is tried again, while a URL that already
    // failed keeps showing the default image.
    var failed by remember(url) { mutableStateOf(false) }
    // A null or blank url never reaches the image loader, and an error switches to the bundled
    // default avatar at the same size and circular clip.
    if (url.isNullOrBlank() || failed) {
        Image(painterResource(Res.drawable.default_avatar), "默认头像", Modifier.size(size.dp).clip(CircleShape))
    } else {
        AsyncImage(
            model = ApiClient.imageUrl(url),
            contentDescription = "头像",
            modifier = Modifier.size(size.dp).clip(CircleShape),
            onError = { failed = true }
        )
    }
}

@Composable
fun OfficeHeader(
    title: String,
    back: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // With a back callback the header shows a back button and drops the small caption above
        // the title. Without one, the caption appears and there is no button.
        if (back != null) {
            IconAction("返回", AppSymbol.ArrowLeft, onClick = back)
            Spacer(Modifier.width(4.dp))
        }
        // weight(1f) gives the title column all the width left over, which pushes the actions to
        // the right edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (back == null) Text("LAOWU-CAFE Labs", style = MaterialTheme.typography.labelSmall, color = TextLight)
            Text(title, style = MaterialTheme.typography.titleLarge, color = TextDark)
        }
        actions()
    }
}

@Composable
fun Page(
    title: String,
    back: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // imePadding shrinks the whole page when the keyboard opens. Only the inner column scrolls, so
    // the header stays fixed at the top.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OfficeHeader(title, back, actions)
        // verticalScroll comes before padding, so the 20dp padding scrolls with the content
        // instead of framing a fixed viewport.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp), content = content
        )
    }
}

@Composable
fun MenuRow(
    title: String,
    symbol: AppSymbol,
    onClick: () -> Unit,
    subtitle: String? = null,
    tint: Color = CoffeeDark
) {
    // clickable comes before padding, so the padded area also takes taps and the ripple covers the
    // full row.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 17.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The icon sits on a rounded tile filled with the tint at 9% opacity, so one tint colour
        // drives both the tile and the icon.
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(tint.copy(alpha = 0.09f)),
            contentAlignment = Alignment.Center
        ) {
            AppIcon(symbol, null, Modifier.size(21.dp), tint)
        }
        Column(
            Modifier.weight(1f),
            Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = TextDark, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (subtitle != null) Text(subtitle, color = TextLight, style = MaterialTheme.typography.bodySmall)
        }
        AppIcon(AppSymbol.ArrowRight, null, Modifier.size(17.dp), TextLight)
    }
}

@Composable
fun SearchField(value: String, onValue: (String) -> Unit, placeholder: String) {
    // Transparent indicator colours remove the underline, leaving only the filled rounded
    // container.
    TextField(
        value, onValue,
        Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = TextLight, fontSize = 14.sp) },
        leadingIcon = { AppIcon(AppSymbol.Search, null, Modifier.size(20.dp), TextLight) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color(0xFFEDF0F5),
            unfocusedContainerColor = Color(0xFFEDF0F5),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}

@Composable
fun EmptyPanel(title: String, description: String, symbol: AppSymbol) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 46.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(CoffeeDark.copy(alpha = 0.06f)),
            contentAlignment = Alignment.Center
        ) {
            AppIcon(symbol, null, Modifier.size(34.dp), CoffeeDark.copy(alpha = 0.7f))
        }
        Spacer(Modifier.height(20.dp))
        Text(title, color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(description, color = TextLight, fontSize = 12.sp)
    }
}

@Composable
fun Field(
    label: String,
    value: String,
    change: (String) -> Unit,
    secret: Boolean = false,
    multiline: Boolean = false,
    enabled: Boolean = true
) {
    // secret masks the input with PasswordVisualTransformation. The field is single-line unless
    // multiline is set.
    OutlinedTextField(
        value,
        change,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = !multiline,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = CoffeeDark,
            unfocusedBorderColor = Color(0xFFDFE3EA)
        )
    )
}

@Composable
fun ErrorText(error: String?) {
    // Null, empty and whitespace-only errors render nothing, so callers can pass their error state
    // straight in.
    if (!error.isNullOrBlank()) Text(error, color = MaterialTheme.colorScheme.error)
}

@Composable
fun Confirm(message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // A tap outside and the cancel button both call onDismiss. The dialog stays on screen as long
    // as the caller keeps composing Confirm.
    AlertDialog(
        onDismiss,
        confirmButton = { TextButton(onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text("提示") },
        text = { Text(message) }
    )
}

@Composable
fun CodeField(email: String, purpose: String, code: String, onCode: (String) -> Unit) {
    // These states are remembered without keys, so a running cooldown survives changes to email or
    // purpose.
    var sending by remember { mutableStateOf(false) }
    // The LaunchedEffect below is keyed on cooldown. Each decrement changes the key and restarts
    // the effect, so a value of 60 counts down to 0 in about 60 seconds and then stops.
    var cooldown by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // sendCodeRequest runs in this scope, so it is cancelled when the field leaves composition.
    val scope = rememberCoroutineScope()
    // Counts the resend cooldown down one second at a time
    LaunchedEffect(cooldown) { if (cooldown > 0) { delay(1_000); cooldown -= 1 } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Input is reduced to digits and cut to six characters. For example, "12a345678" becomes
        // "123456".
        OutlinedTextField(code, { onCode(it.filter(Char::isDigit).take(6)) },
            Modifier.weight(1f), label = { Text("验证码") }, singleLine = true)
        TextButton(
            {
                // The three lambdas write straight into this field's state, so sendCodeRequest
                // needs no knowledge of Compose.
                scope.launch { sendCodeRequest(email, purpose, { sending = it }, { error = it }, { cooldown = it }) }
            },
            enabled = !sending && cooldown == 0 && email.contains('@')
        ) {
            // The label shows "sending" first, then the seconds left, then the default prompt.
            Text(if (sending) "发送中…" else if (cooldown > 0) "${cooldown}秒" else "发送验证码")
        }
    }
    ErrorText(error)
    // The "code sent" hint is tied to the cooldown, so it disappears when the countdown reaches 0.
    if (cooldown > 0) Text("验证码已发送，请查看邮箱。", style = MaterialTheme.typography.bodySmall)
}

/** Today's date on this device as YYYY-MM-DD. */
fun currentDateIso(): String = Clock.System.todayIn(TimeZone.currentSystemDefault()).toString()

/** Asks the server to e-mail a code; on success the resend button waits 60 seconds. */
internal suspend fun sendCodeRequest(
    email: String,
    purpose: String,
    sending: (Boolean) -> Unit,
    error: (String?) -> Unit,
    cooldown: (Int) -> Unit,
) {
    // The spinner state is raised and any earlier error cleared before the network call, so a
    // stale message never shows beside a new attempt.
    sending(true)
    error(null)
    try {
        AuthApi().sendCode(email, purpose)
        // The cooldown starts only after sendCode returns normally. A failure leaves it at 0, so
        // the user can retry at once.
        cooldown(60)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Exceptions without a message fall back to a generic "send failed" text.
        error(e.message ?: "验证码发送失败")
    } finally {
        // The finally block clears sending on success, failure and cancellation alike, so the
        // button never stays disabled in the "sending" state.
        sending(false)
    }
}

/**
 * There are three alternatives with numbered groups. Group 1 and group 2 hold the text and an
 * http(s) URL of a link, where the URL ends at a space or ')'. Group 3 holds bold text between
 * double asterisks. Group 4 holds inline code in backticks. Each needs at least one character
 * inside.
 */
private val markdownSpanRegex = Regex("""\[([^]]+)]\((https?://[^ )]+)\)|\*\*([^*]+)\*\*|`([^`]+)`""")
// Inline code spans are matched too so that image syntax inside them is left alone
private val markdownImageRegex = Regex("""`[^`]+`|!\[([^\]]*)]\((/api/v1/blog/images/[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\.(?:png|jpg))\)""")

/** 轻量 Markdown 子集：标题、列表、代码块、链接、粗体、行内代码与博客图片。 */
@Composable
fun Markdown(content: String, showBlogImages: Boolean = false) {
    // SelectionContainer lets the user select and copy the rendered text.
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A fence line flips the code flag and is not rendered itself. An unclosed fence
            // leaves every following line as code.
            var code = false
            content.lines().forEach { raw ->
                if (raw.startsWith("```")) { code = !code; return@forEach }
                // "# " gives 24sp, "## " gives 21sp and "### " gives 18sp. Deeper headings keep
                // 14sp, but their marks are still stripped on the next line.
                val size = when { raw.startsWith("# ") -> 24; raw.startsWith("## ") -> 21; raw.startsWith("### ") -> 18; else -> 14 }
                // Outside code, "## Title" becomes "Title" and "- item" or "* item" becomes "•
                // item". Code lines stay exactly as written.
                val text = if (code) raw else raw.replace(Regex("^#{1,6} +"), "").replace(Regex("^[-*] +"), "• ")
                var imagesHandled = false
                if (showBlogImages && !code) {
                    var cursor = 0
                    // Inline-code matches have no group 2 and are skipped, but because findAll
                    // consumes them, image syntax inside backticks is never matched. For "see
                    // ![a](<blog path>) end", this renders "see ", then the image, then " end".
                    markdownImageRegex.findAll(text).forEach { match ->
                        match.groups[2] ?: return@forEach
                        imagesHandled = true
                        // Text fragments around images are rendered with code=false, so links and
                        // bold still work in them.
                        val before = text.substring(cursor, match.range.first)
                        if (before.isNotBlank()) MarkdownLine(before, size, false)
                        BlogImage(match.groupValues[2], match.groupValues[1])
                        cursor = match.range.last + 1
                    }
                    // A line with no blog image falls through to the normal single-line rendering
                    // below.
                    if (imagesHandled) {
                        val rest = text.substring(cursor)
                        if (rest.isNotBlank()) MarkdownLine(rest, size, false)
                        return@forEach
                    }
                }
                MarkdownLine(text, size, code)
            }
        }
    }
}

@Composable
private fun MarkdownLine(text: String, size: Int, code: Boolean) {
    // Each match appends the plain text since the previous match and then the styled span, and
    // cursor moves past the match. Code lines use an empty sequence, so their text is appended
    // unchanged.
    val rich = buildAnnotatedString {
        var cursor = 0
        (if (code) emptySequence() else markdownSpanRegex.findAll(text)).forEach { match ->
            append(text.substring(cursor, match.range.first))
            when {
                // Group 1 can only be non-empty when the link alternative matched, because it
                // requires at least one character. The link text becomes a clickable URL
                // annotation.
                match.groupValues[1].isNotEmpty() -> withLink(
                    LinkAnnotation.Url(match.groupValues[2])
                ) { append(match.groupValues[1]) }
                // If neither link nor bold matched, the match must be the inline-code alternative,
                // so group 4 holds the text.
                match.groupValues[3].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(match.groupValues[3]) }
                else -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(match.groupValues[4]) }
            }
            cursor = match.range.last + 1
        }; append(text.substring(cursor))
    }
    // Code lines get a full-width shaded box. Any size above 14 marks a heading and is bold. Line
    // height is the size plus 9, so body text at 14sp gets 23sp.
    Text(
        rich,
        if (code) Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp) else Modifier,
        fontSize = size.sp,
        fontWeight = if (size > 14) FontWeight.Bold else FontWeight.Normal,
        fontFamily = if (code) FontFamily.Monospace else FontFamily.Default,
        lineHeight = (size + 9).sp
    )
}

@Composable
private fun BlogImage(path: String, alt: String) {
    // After a failed load, the alt text with a failure note is shown in place of the image, or a
    // generic message if alt is blank.
    var failed by remember(path) { mutableStateOf(false) }
    if (failed) {
        Text(if (alt.isBlank()) "图片加载失败" else alt + "（加载失败）", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // ratio stays null until the image loads, so the slot is first given a 96dp placeholder
        // height.
        var ratio by remember(path) { mutableStateOf<Float?>(null) }
        val maxHeight = 480.dp
        val context = LocalContext.current
        val url = ApiClient.imageUrl(path)
        // The decode size comes from the available width and the 480dp cap. The request is rebuilt
        // only when these or the URL change. Width is kept at least 1 because maxWidth can round
        // to 0 pixels.
        val (widthPx, heightPx) = with(LocalDensity.current) { maxWidth.roundToPx() to maxHeight.roundToPx() }
        val request = remember(context, url, widthPx, heightPx) {
            ImageRequest.Builder(context)
                .data(url)
                .size(widthPx.coerceAtLeast(1), heightPx)
                .build()
        }
        // For a width of 360dp and a 1200×600 image, the ratio is 2 and the height is 180dp. A
        // 600×2400 image gives a ratio of 0.25, which would be 1440dp and is clamped to 480dp.
        val height = ratio?.let { (maxWidth / it).coerceIn(1.dp, maxHeight) } ?: 96.dp
        // Images with a zero dimension leave ratio unset and keep the placeholder height, which
        // avoids dividing by zero.
        AsyncImage(
            model = request,
            contentDescription = alt.ifBlank { null },
            modifier = Modifier.fillMaxWidth().height(height),
            onSuccess = { success ->
                val image = success.result.image
                if (image.width > 0 && image.height > 0) ratio = image.width / image.height.toFloat()
            },
            onError = { failed = true }
        )
    }
}
