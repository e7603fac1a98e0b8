/*
 * Composable screen that changes a password either by email verification or with the old password.
 * When forgot is true the email path is fixed; otherwise a toggle switches paths and clears grant
 * and error. Verifying the emailed code stores a reset token in grant, which replaces the email
 * step with the new-password fields. Each request goes through runRequest, which shares busy and
 * error with the buttons. onComplete runs only after the reset or change call returns without
 * throwing.
 */
package com.bravavo.apps.ui.profile

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.bravavo.apps.data.api.AuthApi
import com.bravavo.apps.data.api.UserApi
import com.bravavo.apps.ui.shared.CodeField
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.Field
import com.bravavo.apps.ui.shared.Page
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PasswordScreen(forgot: Boolean, emailDefault: String, onBack: () -> Unit, onComplete: () -> Unit) {
    // Starts from forgot, so a forgot screen has no toggle and never shows the old-password field.
    var byEmail by remember { mutableStateOf(forgot) }
    var email by remember { mutableStateOf(emailDefault) }
    var code by remember { mutableStateOf("") }
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Stays null until verification succeeds; a non-null grant is the only way the email path
    // reaches the submit button, which is why grant!! holds there.
    var grant by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs a request while flagging busy; failures other than cancellation are shown as the error text.
    fun runRequest(block: suspend () -> Unit) {
        // The scope belongs to this composition, so leaving the screen cancels the request;
        // rethrowing cancellation keeps it from showing as error text.
        scope.launch {
            busy = true
            error = null
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { busy = false }
        }
    }

    Page(if (forgot) "忘记密码" else "修改密码", onBack) {
        if (!forgot) {
            TextButton(onClick = { byEmail = !byEmail; grant = null; error = null }, enabled = !busy) {
                Text(if (byEmail) "通过原密码修改" else "通过邮箱验证修改")
            }
        }
        if (byEmail && grant == null) {
            // The email is editable only when no default was passed in.
            Field("电子邮箱", email, { email = it }, enabled = emailDefault.isBlank())
            CodeField(email, "RESET_PASSWORD", code) { code = it }
            // Enabled only for a code of exactly 6 characters: "12345" leaves it disabled,
            // "123456" enables it.
            Button(onClick = { runRequest { grant = AuthApi().verify(email, code).resetToken } }, enabled = !busy && code.length == 6) {
                Text(if (busy) "验证中…" else "验证邮箱")
            }
        } else {
            if (!byEmail) Field("原密码", oldPassword, { oldPassword = it }, secret = true)
            Field("新密码（至少6位）", newPassword, { newPassword = it }, secret = true)
            Field("确认新密码", confirm, { confirm = it }, secret = true)
            Button(onClick = {
                runRequest {
                    if (byEmail) AuthApi().reset(grant!!, newPassword, confirm) else UserApi().changePassword(oldPassword, newPassword)
                    onComplete()
                }
            }, enabled = !busy && newPassword.length >= 6 && newPassword == confirm && (byEmail || oldPassword.isNotBlank())) {
                Text(if (busy) "修改中…" else "修改密码")
            }
            // Clears grant and code to go back to the email step; the new password and
            // confirmation are kept.
            if (byEmail) TextButton(onClick = { grant = null; code = ""; error = null }, enabled = !busy) { Text("重新输入邮箱") }
            Text("修改成功后需重新登录。")
        }
        ErrorText(error)
    }
}
