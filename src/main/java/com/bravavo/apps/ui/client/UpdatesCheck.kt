/*
 * Fetches the client status and stores it only if versionParts can parse its version. Otherwise
 * check throws, and that message, or any request error's message, goes to the error state.
 * Cancellation is rethrown, and busy is reset on every exit.
 */
package com.bravavo.apps.ui.client

import androidx.compose.runtime.MutableState
import com.bravavo.apps.data.api.ClientApi
import com.bravavo.apps.data.api.ClientStatus
import java.util.concurrent.CancellationException

internal suspend fun checkForUpdates(
    api: ClientApi,
    statusState: MutableState<ClientStatus?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val fetched = api.status()
        check(versionParts(fetched.version) != null) { "服务器版本信息无效" }
        statusState.value = fetched
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        error.value = e.message ?: "无法检查更新"
    } finally {
        busy.value = false
    }
}
