/*
 * Runs sign-up, password and code sign-in, password reset, the stored session and token refresh
 * through the real screens via AppHost, against a new StubServer for each test. Verification codes
 * are read from server.mail. Outcomes are checked in the server's store and in TokenManager. Every
 * launched host is recorded in hosts, and @After closes each host before it stops the server.
 */
package com.bravavo.apps

import com.bravavo.apps.util.TokenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.LoginDto
import stub.StubServer
import stub.StubSettings

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private lateinit var server: StubServer

    @Before fun start() { server = StubServer(StubSettings()).start() }
    private val hosts = mutableListOf<AppHost>()

    /** Each test ends its activities, so no view model of it outlives the test. */
    @After fun stop() {
        // Hosts are closed before the server stops.
        hosts.forEach { it.close() }
        server.stop()
    }

    /**
     * With [session], TokenManager already holds tokens, so pastSplash waits for the main tabs
     * instead of the login screen.
     */
    private fun launch(session: LoginDto? = null) = AppHost(server.baseUrl, session).also { hosts += it }.pastSplash()

    /**
     * The login button is matched exactly, so longer labels containing the same word are not
     * clicked.
     */
    private fun login(app: AppHost, email: String, password: String) {
        app.type("电子邮箱", email)
        app.type("密码", password)
        app.click("登录", exact = true)
    }

    @Test
    fun registerWithCodeBirthDatePhoneAndPasswordChecks() {
        val app = launch()
        app.click("注册账号")
        app.type("电子邮箱", "dan@lab.test")
        app.click("发送验证码")
        app.waitFor("验证码已发送")
        // After a code is sent, a countdown label made only of digits and the seconds sign is
        // shown.
        assertTrue(app.texts().any { Regex("\\d+秒").matches(it) })
        // The code field keeps digits only.
        app.type("验证码", server.mail.lastCode("dan@lab.test", "REGISTER")!!.chunked(3).joinToString(" - "))
        app.type("昵称（2–64字）", "Dan")
        // Each date menu is opened before its exact choice is picked; the stored birth date is
        // checked below as 2000-01-01.
        for ((menu, choice) in listOf("选年 ▾" to "2000年", "选月 ▾" to "1月", "选日 ▾" to "1日")) { app.click(menu); app.click(choice, exact = true) }
        // A two-digit number brings up the phone format message before the valid number is
        // entered.
        app.type("电话号码", "12")
        app.waitFor("国码应为 +86 等格式")
        app.type("电话号码", "13800138000")
        app.type("密码（至少6位）", "secret1")
        app.type("确认密码", "secret2")
        app.waitFor("两次密码不一致")
        // The last node labelled exactly like the button is taken, and it stays disabled while the
        // two passwords differ.
        assertFalse(app.enabled(app.nodes().last { app.label(it) == "注册" }))
        app.type("确认密码", "secret1")
        app.click("注册", exact = true)
        app.click("我的", exact = true)
        app.waitFor("Dan dan@lab.test 个人账号")
        val user = server.store.tx { userByEmail("dan@lab.test")!! }
        assertEquals(listOf("2000-01-01", "+86", "13800138000"), listOf(user.birthDate, user.phoneCountryCode, user.phoneNumber))
    }

    @Test
    fun passwordLoginStoredSessionAndLogout() {
        server.user("ann@lab.test", "Ann")
        val app = launch()
        // A wrong password keeps the user on the login screen.
        login(app, "ann@lab.test", "wrong-pass")
        app.waitFor("邮箱或密码错误")
        assertTrue(app.has("登录账号"))
        login(app, "ann@lab.test", "secret1")
        app.waitFor("我的", exact = true)
        // Closing ends the activity but leaves the tokens stored, so the next launch without a
        // session still finds them.
        app.close()

        // A new start goes straight to the tabs with the stored session.
        val again = launch()
        again.click("我的", exact = true)
        again.waitFor("ann@lab.test")
        again.click("退出登录")
        again.click("确定")
        again.waitFor("登录账号")
        // After logout, both tokens are gone from storage.
        assertNull(TokenManager().getAccessToken())
        assertNull(TokenManager().getRefreshToken())
    }

    @Test
    fun codeLoginAndForgotPassword() {
        server.user("bob@lab.test", "Bob", "oldpass1")
        val app = launch()
        app.click("忘记密码？")
        app.type("电子邮箱", "bob@lab.test")
        app.click("发送验证码")
        app.waitFor("验证码已发送")
        app.type("验证码", server.mail.lastCode("bob@lab.test", "RESET_PASSWORD")!!)
        app.click("验证邮箱")
        app.type("新密码（至少6位）", "newpass1")
        app.type("确认新密码", "newpass1")
        app.click("修改密码", exact = true)
        app.waitFor("登录账号")
        // After the reset, the old password is refused.
        login(app, "bob@lab.test", "oldpass1")
        app.waitFor("邮箱或密码错误")

        app.click("使用验证码登录")
        app.click("发送验证码")
        app.waitFor("验证码已发送")
        app.type("验证码", server.mail.lastCode("bob@lab.test", "LOGIN")!!)
        app.click("登录", exact = true)
        app.waitFor("我的", exact = true)
        // The store confirms that the new password is the one now saved.
        assertTrue(server.store.tx { checkPassword(userByEmail("bob@lab.test")!!, "newpass1") })
    }

    @Test
    fun expiredTokenIsRefreshedAndARefusedRefreshEndsTheSession() {
        // The server is replaced by one whose access tokens last 2 s. The sleep below lets the
        // token lapse, so the save can succeed only after a refresh, which also replaces the
        // refresh token (checked below).
        server.stop()
        server = StubServer(StubSettings(accessTokenSeconds = 2)).start()
        val session = server.user("cat@lab.test", "Cat")
        val app = launch(session)
        app.click("我的", exact = true)
        app.click("编辑个人资料")
        Thread.sleep(2500) // the access token lapses
        app.type("昵称", "Cat Two")
        app.click("保存资料")
        app.waitFor("账号与设置")
        app.waitFor("Cat Two")
        assertEquals("Cat Two", server.store.tx { userByEmail("cat@lab.test")!!.nickname })
        assertFalse(TokenManager().getRefreshToken() == session.refreshToken)

        // All of the user's tokens are revoked, and then the access token lapses, so the next
        // save's refresh is refused. The app returns to login and clears the refresh token.
        server.store.tx { revokeAll(userByEmail("cat@lab.test")!!.id) }
        Thread.sleep(2500)
        app.click("编辑个人资料")
        app.click("保存资料")
        app.waitFor("登录账号")
        assertNull(TokenManager().getRefreshToken())
    }
}
