/*
 * Submits trimmed feedback with optional diagnostics, reports the receipt id or an error message,
 * and clears busy whatever the outcome.
 */
package com.bravavo.apps.ui.client

import com.bravavo.apps.data.api.ClientApi
import java.util.concurrent.CancellationException

internal suspend fun submitFeedback(
    api: ClientApi,
    content: () -> String,
    diagnostics: () -> String?,
    notice: (String?) -> Unit,
    error: (String?) -> Unit,
    busy: (Boolean) -> Unit,
) {
    try {
        val receipt = api.feedback(content().trim(), diagnostics())
        notice("反馈已提交（编号 ${receipt.id}），感谢你的建议。")
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a failed submission.
        throw cancelled
    } catch (e: Exception) {
        error(e.message ?: "反馈提交失败")
    } finally {
        busy(false)
    }
}
