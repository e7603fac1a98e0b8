/*
 * Robolectric checks of two admin rules. The first is how insertArticleImage splices a Markdown
 * image into the editor's text and selection. The second is how AdminApi's toggles and delete
 * behave against a StubServer. The API test points ApiClient at the server, with an admin's tokens
 * saved in SharedPreferences, and reads each result straight from server.store.
 */
package com.bravavo.apps

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.model.AdminComment
import com.bravavo.apps.data.model.AdminUser
import com.bravavo.apps.ui.admin.insertArticleImage
import com.bravavo.apps.util.TokenManager
import com.russhwolf.settings.SharedPreferencesSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.CommentRec
import stub.StubServer
import stub.StubSettings

@RunWith(RobolectricTestRunner::class)
class AdminRulesTest {
    /**
     * Inserts the path /i.png with the selection start..end. end defaults to start, which gives a
     * bare cursor.
     */
    private fun insert(text: String, start: Int, end: Int = start) = insertArticleImage(TextFieldValue(text, TextRange(start, end)), "/i.png")

    /**
     * Empty text gets the bare 13-character link. Mid-text, the link is padded with a blank line
     * on each side and the cursor lands after the trailing one, e.g. 2 + 2 + 13 + 2 = 19. A
     * selection, even one given backwards as (3, 1), is replaced. Newlines already beside the
     * cursor are counted toward the padding rather than doubled.
     */
    @Test
    fun insertArticleImagePadsWithBlankLinesReplacesSelectionAndKeepsTheLimit() {
        assertEquals(TextFieldValue("![图片](/i.png)", TextRange(13)), insert("", 0))
        assertEquals(TextFieldValue("ab\n\n![图片](/i.png)\n\ncd", TextRange(19)), insert("abcd", 2))
        assertEquals(TextFieldValue("a\n\n![图片](/i.png)\n\nd", TextRange(18)), insert("aXXd", 3, 1))
        assertEquals(TextFieldValue("a\n\n![图片](/i.png)\n\nb", TextRange(18)), insert("a\n\nb", 3))
        assertEquals(TextFieldValue("a\n\n![图片](/i.png)\n\nb", TextRange(16)), insert("a\n\nb", 1))
        assertEquals(TextFieldValue("a\n\n![图片](/i.png)\n\nb", TextRange(18)), insert("a\nb", 2))
        // 199,990 characters plus the link and its padding pass the length limit, so the insert
        // must throw IllegalStateException.
        val full = "x".repeat(199_990)
        assertThrows(IllegalStateException::class.java) { insert(full, full.length) }
    }

    @Test
    fun adminApiTogglesSendTheOppositeAndDeleteTakesOnlyItsTypes() = runBlocking {
        val server = StubServer(StubSettings()).start()
        try {
            val login = server.admin()
            val prefs = ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("rules", 0)
            ApiClient.baseUrl = server.baseUrl
            ApiClient.tokenManager = TokenManager(SharedPreferencesSettings(prefs)).apply { saveTokens(login.accessToken, login.refreshToken) }
            val uid = server.user("t@x.io", "测试").user.id
            val cid = server.store.tx { next("comment").also { comments[it] = CommentRec(it, "s", uid, null, "c", stub.now()) } }
            val api = AdminApi()
            api.disabled(AdminUser(uid, disabled = false))
            assertTrue(server.store.tx { users[uid]!!.disabled })
            api.disabled(AdminUser(uid, disabled = true))
            assertTrue(server.store.tx { !users[uid]!!.disabled })
            api.hidden(AdminComment(cid, "s", uid, "测试", content = "c", hidden = false))
            assertTrue(server.store.tx { comments[cid]!!.hidden })
            api.hidden(AdminComment(cid, "s", uid, "测试", content = "c", hidden = true))
            assertTrue(server.store.tx { !comments[cid]!!.hidden })
            val before = server.store.tx { audits.size }
            // Wrong or empty type names throw IllegalArgumentException, and the unchanged audit
            // count shows that no deletion was recorded.
            for (type in listOf("articles", "feedback", "comment", "")) assertThrows(IllegalArgumentException::class.java) { runBlocking { api.delete(type, cid) } }
            assertEquals(before, server.store.tx { audits.size })
            // The plural names comments and users are accepted: the comment is removed and the
            // user is marked deleted.
            api.delete("comments", cid)
            api.delete("users", uid)
            assertTrue(server.store.tx { cid !in comments && users[uid]!!.deleted })
        } finally {
            server.stop()
        }
    }
}
