/*
 * Calls the API layer directly, with no UI, against a StubServer on which @Before signs in one
 * ordinary user and stores that session in a TokenManager. The first test checks which failures
 * end the session. The second checks the phone and age helpers, which need neither the server nor
 * the session.
 */
package com.bravavo.apps

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.api.ApiClient
import com.bravavo.apps.data.api.ApiFailure
import com.bravavo.apps.data.api.UserApi
import com.bravavo.apps.util.TokenManager
import com.bravavo.apps.util.ageFromBirthDate
import com.bravavo.apps.util.validPhone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import stub.StubSettings

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    private lateinit var server: StubServer
    private lateinit var tokens: TokenManager

    /**
     * Providers are started as at app launch before the TokenManager is made. The session flag is
     * reset so that no earlier test's expiry carries over.
     */
    @Before fun start() {
        server = StubServer(StubSettings()).start()
        AppHost.startProviders()
        tokens = TokenManager()
        ApiClient.baseUrl = server.baseUrl
        ApiClient.tokenManager = tokens
        ApiClient.sessionExpired.value = false
        val session = server.user("rule@lab.test", "Rule")
        tokens.saveTokens(session.accessToken, session.refreshToken)
    }

    @After fun stop() = server.stop()

    /**
     * Returns the ApiFailure thrown by [block]. Success or any other exception fails the test.
     */
    private fun failure(block: suspend () -> Unit): ApiFailure =
        runCatching { runBlocking { block() } }.exceptionOrNull() as? ApiFailure ?: throw AssertionError("no ApiFailure")

    @Test
    fun onlyAForbiddenAccountEndsTheSession() {
        // A plain user's admin call is refused with 403, but the stored access token stays.
        val other = failure { AdminApi().users("", 0) }
        assertEquals(403, other.status)
        assertEquals("需要超级管理员权限", other.message)
        assertTrue(tokens.getAccessToken() != null)

        // Once the account is disabled, the profile call fails and the access token is cleared.
        server.store.tx { userByEmail("rule@lab.test")!!.disabled = true }
        assertEquals("账号不存在或已停用", failure { UserApi().getProfile() }.message)
        assertNull(tokens.getAccessToken())
    }

    @Test
    fun phoneAndAgeRules() {
        // Both empty is valid unless required. The code needs a leading "+" and may not be "+0". A
        // three-digit number and "+999" with 13 digits are both refused.
        assertTrue(validPhone("", ""))
        assertFalse(validPhone("", "", required = true))
        assertTrue(validPhone("+86", "13800138000"))
        assertFalse(validPhone("86", "13800138000"))
        assertFalse(validPhone("+0", "13800138000"))
        assertFalse(validPhone("+86", "123"))
        assertFalse(validPhone("+999", "1234567890123"))
        // A birthday on the given day counts as a full year (36). One not yet reached that year
        // gives 35. A future date or unparsable text gives null.
        assertEquals(36, ageFromBirthDate("1990-05-20", "2026-05-20"))
        assertEquals(35, ageFromBirthDate("1990-12-31", "2026-12-16"))
        assertNull(ageFromBirthDate("2027-01-01", "2026-12-16"))
        assertNull(ageFromBirthDate("not-a-date", "2026-12-16"))
    }
}
