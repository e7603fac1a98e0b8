/*
 * Runs one of two password-confirmed account actions, chosen by `current`. "close" closes the
 * account and calls onClosed. Any other value revokes other devices and passes the returned
 * session to onSession, then sets a notice. Only success clears `action`.
 */
package com.bravavo.apps.ui.client

import androidx.compose.runtime.MutableState
import com.bravavo.apps.data.api.ClientApi
import com.bravavo.apps.data.model.LoginResponse
import java.util.concurrent.CancellationException

internal suspend fun runPrivacyAction(
    current: String,
    api: ClientApi,
    onClosed: () -> Unit,
    onSession: (LoginResponse) -> Unit,
    password: MutableState<String>,
    notice: MutableState<String?>,
    action: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        if (current == "close") {
            api.closeAccount(password.value)
            onClosed()
        } else {
            val session = api.revokeOtherDevices(password.value)
            onSession(session)
            notice.value = "其他设备已退出，当前设备仍保持登录。"
        }
        action.value = null
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown, so it is not shown as an error, but finally still runs.
        throw cancelled
    } catch (e: Exception) {
        error.value = e.message ?: "操作失败"
    } finally {
        // The entered password is wiped, and busy reset, on success, failure and cancellation
        // alike.
        password.value = ""
        busy.value = false
    }
}
