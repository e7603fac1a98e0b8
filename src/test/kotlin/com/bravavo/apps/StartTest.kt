/*
 * Checks app start against a stub server that is started fresh for each test: the splash followed
 * by the login screen, and the connection banner for maintenance and for an unreachable server.
 * The maintenance test runs its own second server and stops it in finally.
 */
package com.bravavo.apps

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import stub.StubSettings

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: StubServer

    @Before fun start() { server = StubServer(StubSettings()).start() }
    @After fun stop() = server.stop()

    @Test
    fun launchShowsSplashThenLoginScreen() {
        val app = AppHost(server.baseUrl)
        app.waitFor("星河工作室曙光计算引擎")
        app.waitFor("登录账号")
        assertTrue(app.has("登录", exact = true))
        assertTrue(app.has("电子邮箱") && app.has("密码"))
        assertTrue(!app.has("暂时无法连接服务器"))
    }

    @Test
    fun bannerSaysMaintenanceFromTheServerSettings() {
        val maintenance = StubServer(StubSettings(maintenance = true)).start()
        try {
            AppHost(maintenance.baseUrl).pastSplash().waitFor("服务器维护中")
        } finally {
            maintenance.stop()
        }
    }

    @Test
    fun bannerSaysUnreachableAndRetryClearsItOnceTheServerAnswers() {
        val port = server.port
        server.stop()
        val app = AppHost("http://127.0.0.1:$port").pastSplash()
        app.waitFor("暂时无法连接服务器")
        // Restarting on the same port makes the address the app already holds reachable again, so
        // pressing 重试 alone clears the banner.
        server = StubServer(StubSettings(port = port)).start()
        app.click("重试")
        app.waitGone("暂时无法连接服务器")
    }
}
