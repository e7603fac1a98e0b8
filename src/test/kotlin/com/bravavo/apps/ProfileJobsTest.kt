/*
 * Drives the profile tab and its settings pages against a stub server, and also checks
 * ThemeSettings, versionParts and saveProfile directly. The server field is built per test
 * instance with version 1.2.0 and release notes that the update check displays. One test stops it
 * and puts an older server in its place, and @After stops whichever one is current. Most UI tests
 * begin with open, which starts the app with an Alice session and opens 我的, and reach settings
 * pages through the settings extension. Results are then checked in the store or in ThemeSettings.
 */
package com.bravavo.apps

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties.ToggleableState
import androidx.startup.InitializationProvider
import com.bravavo.apps.ui.client.versionParts
import com.bravavo.apps.ui.profile.saveProfile
import com.bravavo.apps.ui.theme.TextDark
import com.bravavo.apps.ui.theme.ThemeSettings
import com.russhwolf.settings.Settings
import java.time.LocalDate
import java.time.Period
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.LoginDto
import stub.StubServer
import stub.StubSettings

/**
 * Every test in this class runs on a 411 by 891 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test starts its own server; var lets a
     * test swap it out.
     */
    private var server = StubServer(StubSettings(version = "1.2.0", notes = "修复了若干问题")).start()

    @After fun stop() = server.stop()

    /**
     * The default argument creates a new Alice on each call that leaves it out.
     */
    private fun open(session: LoginDto = server.user("a@x.cn", "Alice")): AppHost {
        val app = AppHost(server.baseUrl, session).pastSplash()
        app.click("我的", exact = true)
        return app
    }

    private fun AppHost.settings(page: String) { click("设置", exact = true); click(page) }
    /**
     * The user is looked up fresh in the store each time, and this gives null once the account is
     * gone.
     */
    private fun alice() = server.store.tx { userByEmail("a@x.cn") }

    @Test
    fun profileCardAvatarAndEdit() {
        val app = open()
        app.waitFor("Alice a@x.cn 个人账号 暂无个人说明")
        app.click("默认头像")
        app.click("更换头像")
        // An empty pick is refused with the size and format message.
        app.pickImage(ByteArray(0))
        app.waitFor("请选择 5 MB 以内的 PNG 或 JPEG 图片")
        app.click("更换头像")
        // 2048 bytes counting up through the Byte range, wrapping at 127, are accepted, and the
        // store then holds a /files/ avatar URL.
        app.pickImage(ByteArray(2048) { it.toByte() })
        app.waitGone("上传头像")
        assertTrue(alice()!!.avatarUrl!!.startsWith("/files/"))
        app.waitFor("头像", exact = true)

        app.click("编辑个人资料")
        app.pressBack()
        app.click("编辑个人资料")
        app.type("昵称", "A")
        // A one-letter nickname keeps the save button off.
        assertTrue(app.off("保存资料"))
        app.type("昵称", "Alice Wang")
        for (part in listOf("选年 ▾" to "2000年", "选月 ▾" to "1月", "选日 ▾" to "1日")) { app.click(part.first); app.click(part.second, exact = true) }
        // The expected age uses the same Period rule against today's date, so the check holds on
        // any date.
        app.waitFor("年龄：${Period.between(LocalDate.of(2000, 1, 1), LocalDate.now()).years}岁")
        app.type("电话国码", "+86")
        app.click("保存资料")
        // A country code without a phone number is refused.
        app.waitFor("请同时填写国码和电话号码，或同时清空")
        app.type("电话号码", "13800138000")
        app.type("个人说明", "喜欢咖啡")
        app.click("保存资料")
        app.waitFor("Alice Wang a@x.cn 个人账号 喜欢咖啡")
        // The birth date is stored as ISO text and the phone in two parts.
        assertEquals(listOf("2000-01-01", "+86", "13800138000"), alice()!!.let { listOf(it.birthDate, it.phoneCountryCode, it.phoneNumber) })
    }

    @Test
    fun adminThemeAndPrivacyLimitThenBack() {
        val app = open(server.admin())
        app.waitFor("超级管理员 admin@labapps.local 超级管理员 站点管理员")
        app.settings("主题设置")
        app.click("薄荷")
        // A preset takes effect in ThemeSettings at once, with no apply step.
        assertEquals("#047857", ThemeSettings.menu)
        app.type("背景色", "#12345G")
        // G is not a hex digit, so custom apply stays off.
        assertTrue(app.off("应用自定义"))
        app.type("背景色", "#fafafa")
        app.type("菜单颜色", "#112233")
        app.click("应用自定义")
        // Lowercase input is stored in uppercase: #fafafa becomes #FAFAFA.
        assertEquals("#FAFAFA" to "#112233", ThemeSettings.background to ThemeSettings.menu)
        // What the next start reads: ThemeSettings' own store (bound to the first test's context here).
        val stored = ThemeSettings::class.java.getDeclaredField("settings").apply { isAccessible = true }.get(null) as Settings
        assertEquals("#FAFAFA" to "#112233", stored.getString("theme.background", "") to stored.getString("theme.menu", ""))
        app.click("恢复默认蓝色")
        assertEquals("#F5F7FA" to "#3370FF", ThemeSettings.background to ThemeSettings.menu)

        app.pressBack()
        app.click("隐私与账号")
        assertTrue(app.off("注销账号"))
        // An admin cannot delete the account, and the page says why.
        app.waitFor("超级管理员需先转交权限才能注销。")
        app.pressBack()
        app.pressBack()
        // Two backs return to the profile card.
        app.waitFor("超级管理员 admin@labapps.local")
    }

    @Test
    fun changePasswordByOldPasswordAndByEmailCode() {
        val app = open()
        app.settings("修改密码")
        app.type("原密码", "secret1")
        app.type("新密码（至少6位）", "secret2")
        app.type("确认新密码", "secret2")
        app.click("修改密码", exact = true)
        // Changing the password sends the app back to the login screen, so signIn logs in with the
        // new password.
        signIn(app, "secret2")

        app.settings("修改密码")
        app.click("通过邮箱验证修改")
        app.click("发送验证码")
        // The code comes from the stub's mail record for this address and purpose.
        app.waitUntil("mail") { server.mail.lastCode("a@x.cn", "RESET_PASSWORD") != null }
        app.type("验证码", server.mail.lastCode("a@x.cn", "RESET_PASSWORD")!!)
        app.click("验证邮箱")
        app.type("新密码（至少6位）", "secret3")
        app.type("确认新密码", "secret3")
        app.click("修改密码", exact = true)
        signIn(app, "secret3")
    }

    /**
     * Expects the login screen, logs in, waits for the main tabs and reopens 我的, so the next
     * settings call starts from the profile.
     */
    private fun signIn(app: AppHost, password: String) {
        app.waitFor("登录账号")
        app.type("电子邮箱", "a@x.cn")
        app.type("密码", password)
        app.click("登录", exact = true)
        app.waitFor("我的", exact = true)
        app.click("我的", exact = true)
    }

    @Test
    fun updatesFeedbackAndPrivacy() {
        val session = server.user("a@x.cn", "Alice")
        // A second session for Alice, issued straight in the store, stands in as the other device.
        val otherDevice = server.store.tx { issue(userByEmail("a@x.cn")!!) }
        val app = open(session)
        app.settings("检查更新")
        app.waitFor("当前版本 v1.0.1")
        app.click("检查更新", exact = true)
        app.waitFor("发现新版本 v1.2.0")
        app.waitFor("修复了若干问题")
        app.click("打开官网下载页")
        // Robolectric records the started activity instead of launching it, so the test can read
        // its intent.
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.devsite.example/download", opened.action to opened.dataString)

        app.pressBack()
        app.click("意见反馈")
        app.type("问题或建议", "按钮太小")
        // Invokes the first toggleable node's click action directly; the preview that follows
        // shows the app version and platform.
        app.nodes().first { it.config.contains(ToggleableState) }.config[OnClick].action?.invoke()
        app.waitFor("诊断预览 · 1.0.1 Android ")
        app.click("提交反馈")
        // The feedback id is 1 because it is the first entry in this test's fresh store.
        app.waitFor("反馈已提交（编号 1），感谢你的建议。")
        assertEquals("按钮太小", server.store.tx { feedback[1]!!.content })

        app.pressBack()
        app.click("隐私与账号")
        app.click("退出所有其他设备")
        app.type("当前密码", "wrong-password")
        app.click("确认退出其他设备")
        app.waitFor("密码错误")
        app.type("当前密码", "secret1")
        app.click("确认退出其他设备")
        app.waitFor("其他设备已退出，当前设备仍保持登录。")
        // Both the other session and the one the app started with are gone. The delete that
        // follows still works, so the app now holds a different token.
        server.store.tx { assertNull(sessionsByAccess[otherDevice.accessToken]); assertNull(sessionsByAccess[session.accessToken]) }

        app.click("注销账号")
        app.type("当前密码", "secret1")
        app.click("确认注销账号")
        app.waitFor("登录账号")
        assertNull(alice())
        assertFalse(app.has("我的", exact = true))
    }

    @Test
    fun olderServerVersionComparedPartByPartIsNoUpdate() {
        // The first server is stopped before the field is replaced, and @After then stops the new
        // one.
        server.stop()
        server = StubServer(StubSettings(version = "0.10.0")).start()
        val app = open()
        app.settings("检查更新")
        app.click("检查更新", exact = true)
        // Versions are compared part by part as numbers: 0 against 1 in the first part already
        // makes 0.10.0 older than 1.0.1.
        app.waitFor("当前版本无需更新")
    }

    @Test
    fun themeColoursVersionPartsAndProfileChecks() {
        // Runs the androidx.startup initializers through their provider before ThemeSettings is
        // used without any activity.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.bravavo.apps.androidx-startup")
        assertTrue(ThemeSettings.valid("#0aF9c3"))
        // A valid colour is # followed by exactly six hex digits, in either case.
        for (bad in listOf("#12345", "123456", "#1234567", "#GGGGGG")) assertFalse(bad, ThemeSettings.valid(bad))
        val before = ThemeSettings.background to ThemeSettings.menu
        assertThrows(IllegalArgumentException::class.java) { ThemeSettings.update("#FFFFFF", "blue") }
        // A rejected update leaves both colours as they were.
        assertEquals(before, ThemeSettings.background to ThemeSettings.menu)
        assertEquals(Color(0xFF3370FF), ThemeSettings.color("#3370FF"))
        // Dark text goes on the light background and white on the blue menu.
        assertEquals(listOf(TextDark, Color.White), listOf("#F5F7FA", "#3370FF").map(ThemeSettings::foreground))

        // Shorter versions are padded with zeros to three parts.
        assertEquals(listOf(2, 5, 0), versionParts("2.5"))
        assertEquals(listOf(1, 0, 10), versionParts("1.0.10"))
        // These are refused: empty input, an empty part, four parts, a sign, a prefix, and a
        // number past Int.MAX_VALUE (2 147 483 647).
        for (bad in listOf("", "1..2", "1.2.3.4", "1.-2", "v1", "99999999999")) assertNull(bad, versionParts(bad))

        val error = mutableStateOf<String?>(null)
        // Calls saveProfile with plain states and returns the error it sets; reaching the saved
        // callback fails the test.
        fun save(birth: String, country: String, phone: String) = runBlocking {
            saveProfile(mutableStateOf(false), error, mutableStateOf("Alice"), mutableStateOf(""), mutableStateOf(birth), mutableStateOf(country), mutableStateOf(phone), { fail("saved") }, {})
            error.value
        }
        assertEquals("请同时填写国码和电话号码，或同时清空", save("", "+86", ""))
        assertEquals("请输入有效且不晚于今天的出生日期", save(LocalDate.now().plusDays(1).toString(), "", ""))
        // With 86, the fourteen phone digits make 16 digits, more than the 15 the message allows.
        assertEquals("请检查国码和电话号码（总长度不超过15位）", save("2000-01-01", "+86", "12345678901234"))
    }
}
