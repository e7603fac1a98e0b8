package com.bravavo.apps.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.bravavo.apps.data.model.AdminArticle
import com.bravavo.apps.data.model.AdminAudit
import com.bravavo.apps.data.model.AdminComment
import com.bravavo.apps.data.model.AdminMessage
import com.bravavo.apps.data.model.AdminUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readString(state: MutableState<String>): String = state.value

private fun readInt(state: MutableIntState): Int = state.intValue

private fun readLong(state: MutableLongState): Long = state.longValue

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readArticles(state: MutableState<List<AdminArticle>>): List<AdminArticle> = state.value

private fun readUsers(state: MutableState<List<AdminUser>>): List<AdminUser> = state.value

private fun readComments(state: MutableState<List<AdminComment>>): List<AdminComment> = state.value

private fun readMessages(state: MutableState<List<AdminMessage>>): List<AdminMessage> = state.value

private fun readAudits(state: MutableState<List<AdminAudit>>): List<AdminAudit> = state.value

private fun readArticle(state: MutableState<AdminArticle?>): AdminArticle? = state.value

private fun readUser(state: MutableState<AdminUser?>): AdminUser? = state.value

private fun readStringMap(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun readAction(state: MutableState<suspend () -> Unit>): suspend () -> Unit = state.value

/**
 * 重複実行を防ぎ、busy と成功時リロードを一箇所で担う。
 */
private fun runAdminTask(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String>,
    refresh: MutableIntState,
    reload: Boolean = true,
    block: suspend () -> Unit,
) {
    // A call made while busy is dropped, not queued, so a second tap during a running task does
    // nothing.
    if (readBoolean(busy)) return
    scope.launch {
        setBusy(busy,true)
        setError(error,null)
        setNotice(notice,"")
        try {
            block()
            // Raising the counter signals a reload; this is skipped when block throws or reload is
            // false.
            if (reload) setRefresh(refresh,readInt(refresh)+1)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown as an error message; finally still
            // clears busy.
            throw e
        } catch (e: Exception) {
            // The exception message can be null, so error may stay null after a failure.
            setError(error,e.message)
        } finally { setBusy(busy,false) }
    }
}

/**
 * Only stores the prompt text and the action; block is not run here.
 */
private fun ask(prompt: MutableState<String>, action: MutableState<suspend () -> Unit>, text: String, block: suspend () -> Unit) {
    setPrompt(prompt,text)
    setAction(action,block)
}
