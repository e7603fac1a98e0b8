/*
 * Shows a blog article list with search and category filtering, and an article page with threaded
 * comments and replies. BlogScreen fetches all articles through BlogApi().list() in an effect
 * keyed on a reload counter, then filters them in memory on every recomposition. Tapping a card
 * hands the article's slug to onArticle. ArticleScreen loads one article and its comments by slug,
 * posts comments from a coroutine and bumps its own reload counter to refetch afterwards.
 * CommentView draws each comment and its replies recursively, highlighting and scrolling to the
 * one whose id equals targetComment.
 */
package com.bravavo.apps.ui.blog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bravavo.apps.data.api.BlogApi
import com.bravavo.apps.data.model.BlogArticle
import com.bravavo.apps.data.model.BlogComment
import com.bravavo.apps.ui.shared.AppIcon
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.Avatar
import com.bravavo.apps.ui.shared.EmptyPanel
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.Field
import com.bravavo.apps.ui.shared.IconAction
import com.bravavo.apps.ui.shared.Markdown
import com.bravavo.apps.ui.shared.Page
import com.bravavo.apps.ui.shared.SearchField
import com.bravavo.apps.ui.theme.CoffeeDark
import com.bravavo.apps.ui.theme.TextBrown
import com.bravavo.apps.ui.theme.TextLight
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable fun BlogScreen(onArticle: (String) -> Unit) {
    var articles by remember { mutableStateOf(listOf<BlogArticle>()) }
    var search by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Incrementing this counter is the only way to refetch, because the LaunchedEffect below is
    // keyed on it and restarts whenever it changes.
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        loading = true
        error = null
        // CancellationException is rethrown so that cancelling the effect, as a new reload key or
        // leaving the screen does, is not shown as an error. On any other failure, articles keeps
        // its previous list and only the message is stored.
        try { articles = BlogApi().list() } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { error = e.message } finally { loading = false }
    }
    // The refresh action is disabled while loading, so reload cannot be bumped again during an
    // ongoing fetch.
    Page("博客", actions = {
        IconAction(
            "刷新文章",
            AppSymbol.Refresh,
            !loading
        ) { reload++ }
    }) {
        SearchField(
            search,
            { search = it },
            "搜索文章、作者或关键词"
        )
        // The chip list starts with an empty string that stands for "all", followed by the
        // distinct categories of the loaded articles in first-seen order. For example, categories
        // A, B, A give the chips "", A, B.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            (listOf("") + articles.map { it.category }.distinct()).forEach { item ->
                FilterChip(
                    category == item,
                    { category = item },
                    label = { Text(if (item.isEmpty()) "全部" else item) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color.White,
                        selectedContainerColor = CoffeeDark.copy(alpha = .1f),
                        selectedLabelColor = CoffeeDark
                    ),
                    border = if (category == item) {
                        // The selected chip has no border. The others get an outlineVariant border
                        // from filterChipBorder with enabled true and selected false.
                        null
                    } else {
                        FilterChipDefaults.filterChipBorder(
                            true,
                            false,
                            borderColor = MaterialTheme.colorScheme.outlineVariant
                        )
                    }
                )
            }
        }
        // An article passes when the category is empty or matches exactly, and the search text
        // occurs case-insensitively in title, summary and author joined together. An empty search
        // always matches. Because the fields are concatenated, a match can span them: a title
        // ending "ab" with a summary starting "cd" matches "bc".
        val filtered = articles.filter {
            (category.isEmpty() || it.category == category) &&
                (
                    (it.title + it.summary + it.author).contains(
                        search,
                        ignoreCase = true
                    )
                    )
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "全部文章",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // The count reflects the filtered list, not the total number loaded.
            Text(
                "${filtered.size} 篇",
                color = TextLight,
                style = MaterialTheme.typography.bodySmall
            )
        }
        ErrorText(error)
        // During a reload the bar appears above the previous list, which stays visible until new
        // data arrives.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Each card is clickable as a whole and reports only the slug, which ArticleScreen takes
        // as its key.
        filtered.forEach { article ->
            Card(
                Modifier.fillMaxWidth().clickable { onArticle(article.slug) },
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AppIcon(
                            AppSymbol.Document,
                            modifier = Modifier.size(18.dp),
                            tint = CoffeeDark
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            article.category,
                            color = CoffeeDark,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Spacer(Modifier.weight(1f))
                        Text(
                            article.publishedAt,
                            color = TextLight,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Text(
                        article.title,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Long summaries are cut at three lines. The full text is shown only on the
                    // article page.
                    Text(
                        article.summary,
                        color = TextBrown,
                        maxLines = 3,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            article.author,
                            color = TextBrown,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.weight(1f))
                        Text("${article.readingMinutes} 分钟阅读", color = TextLight, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.width(8.dp))
                        AppIcon(
                            AppSymbol.ArrowRight,
                            modifier = Modifier.size(15.dp),
                            tint = TextLight
                        )
                    }
                }
            }
        }
        // The empty panel waits until loading ends, so no "empty" message flashes during a fetch.
        // A blank search picks the no-articles wording, and any other search picks the no-results
        // wording.
        if (!loading && filtered.isEmpty()) {
            EmptyPanel(
                if (search.isBlank()) "暂无文章" else "未找到相关文章",
                if (search.isBlank()) "文章发布后会显示在这里" else "试试其他关键词",
                AppSymbol.Book
            )
        }
    }
}

@Composable fun ArticleScreen(slug: String, onBack: () -> Unit, targetComment: Long? = null) {
    // These states are remembered per slug, so opening another article clears the article,
    // comments, reply target and draft. The error and sending states below are not keyed and carry
    // over.
    var article by remember(slug) { mutableStateOf<BlogArticle?>(null) }
    var comments by remember(slug) { mutableStateOf(listOf<BlogComment>()) }
    var replyTo by remember(slug) { mutableStateOf<BlogComment?>(null) }
    var draft by remember(slug) { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var reload by remember(slug) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // The effect reruns when the slug changes or reload is bumped. The article is fetched before
    // the comments, so if the article call throws, comments are not fetched. If only the comments
    // call throws, the new article is still shown. There is no loading flag, so nothing indicates
    // a fetch in progress.
    LaunchedEffect(slug, reload) {
        error = null
        try {
            article = BlogApi().article(slug)
            comments = BlogApi().comments(slug)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        }
    }
    Page("博客文章", onBack) {
        // Nothing of the article is drawn until the first fetch succeeds. A null content renders
        // as an empty string.
        article?.let {
            Text(
                it.title,
                style = MaterialTheme.typography.headlineMedium
            )
            Text("${it.author} · ${it.publishedAt} · ${it.category}")
            Markdown(it.content.orEmpty(), true)
        }
        ErrorText(error)
        // The retry button is always shown, and bumping reload reruns the fetch effect above.
        TextButton({ reload++ }) { Text("重试") }
        HorizontalDivider()
        Text("评论", style = MaterialTheme.typography.titleLarge)
        // Shown only while a reply target is set. Cancelling clears it, so the next post becomes a
        // top-level comment.
        replyTo?.let {
            Text("回复 ${it.userNickname}")
            TextButton({ replyTo = null }) { Text("取消") }
        }
        // Input beyond 2000 characters is dropped, so pasted text is truncated rather than
        // rejected.
        Field("发表评论", draft, { draft = it.take(2000) }, multiline = true)
        // Posting requires that nothing is being sent, the draft is not blank and the article has
        // loaded, which prevents double submission while a request is running.
        Button(
            {
                // The coroutine runs in the composition's scope, so leaving the screen cancels it.
                // That cancellation is rethrown rather than reported.
                scope.launch {
                    sending = true
                    try {
                        // A null replyTo id posts a top-level comment. Otherwise the id of the
                        // comment being answered is sent.
                        BlogApi().comment(
                            slug,
                            draft,
                            replyTo?.id
                        )
                        // Draft and reply target are cleared only after a successful post. A
                        // failure keeps them so the user can retry, and reload++ then refetches
                        // the article and comments to include the new comment.
                        draft = ""
                        replyTo = null
                        reload++
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { sending = false }
                }
            },
            enabled = !sending && draft.isNotBlank() && article != null
        ) { Text(if (sending) "发送中…" else "发表评论") }
        // Every top-level comment receives the same target id and a callback that makes the tapped
        // comment the reply target.
        comments.forEach { CommentView(it, targetComment) { selected -> replyTo = selected } }
        if (comments.isEmpty()) Text("暂无评论")
    }
}

@Composable private fun CommentView(
    comment: BlogComment,
    target: Long?,
    onReply: (BlogComment) -> Unit
) {
    val focus = remember { BringIntoViewRequester() }
    // A comment is highlighted only when a target is given and its id matches. With a null target,
    // no comment is selected.
    val selected = target != null && comment.id == target
    // Keyed on selected, so the scroll runs once when the comment becomes the target and does not
    // repeat on every recomposition.
    LaunchedEffect(selected) {
        if (selected) {
            // Wait one frame so the card is laid out before scrolling to it
            withFrameNanos { }
            focus.bringIntoView()
        }
    }
    // The requester is attached to the whole card, so bringIntoView scrolls the full card into
    // view, not just its text.
    Card(
        Modifier.fillMaxWidth().bringIntoViewRequester(focus),
        colors = if (selected) {
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        } else {
            CardDefaults.cardColors()
        }
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Avatar(comment.userAvatarUrl, 32)
                // The timestamp is cut to its first 16 characters and the T separator is replaced.
                // A value shaped "YYYY-MM-DDTHH:MM:SS" is shown as "YYYY-MM-DD HH:MM".
                Text(
                    "${comment.userNickname} · ${comment.createdAt.take(16).replace('T', ' ')}"
                )
            }
            Text(comment.content)
            TextButton({ onReply(comment) }) { Text("回复") }
            // Replies recurse with the same target and callback, so a comment at any depth can be
            // highlighted or replied to. Each nested card sits inside its parent's 12dp padding.
            comment.replies.forEach { CommentView(it, target, onReply) }
        }
    }
}
