/*
 * Shows a login form that signs in either with a password or with an emailed code, driven by the
 * state flow of AuthViewModel. Remembered local state holds the typed email, password and code,
 * plus which mode is active. The submit button calls the view-model method that matches the mode.
 * When the collected state reports a login, the success callback runs.
 */
package com.bravavo.apps.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravavo.apps.ui.shared.BrandLogo
import com.bravavo.apps.ui.shared.CodeField
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.Field
import com.bravavo.apps.ui.shared.Page
import com.bravavo.apps.ui.theme.TextBrown
import com.bravavo.apps.viewmodel.AuthViewModel

/**
 * The screen never navigates itself; every route change goes through the callbacks the caller
 * supplies.
 */
@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    onNavigateToRegister: () -> Unit,
    onLoginSuccess: () -> Unit,
    onForgot: () -> Unit
) {
    // Recomposes on each new emission, so the loading, error and login flags shown below stay
    // current.
    val authState by authViewModel.state.collectAsState()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Starts in password mode. Password and code are kept separately, so switching modes does not
    // erase what was typed.
    var useCode by remember { mutableStateOf(false) }
    // Keyed on isLoggedIn, so onLoginSuccess runs when the flag becomes true, not on every
    // recomposition. If the state already reports a login on entry, it runs at once.
    LaunchedEffect(authState.isLoggedIn) { if (authState.isLoggedIn) onLoginSuccess() }
    Page("登录") {
        Column(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { BrandLogo(); Spacer(Modifier.height(12.dp)); Text("登录账号", style = MaterialTheme.typography.titleLarge); Spacer(Modifier.height(8.dp)); Text("密码或邮箱验证码登录", color = TextBrown, style = MaterialTheme.typography.bodyMedium) }
        Field("电子邮箱", email, { email = it })
        if (useCode) CodeField(email, "LOGIN", code) { code = it } else Field("密码", password, { password = it }, secret = true)
        // Clears the view model's error so a message from one mode does not linger after
        // switching.
        TextButton({ useCode = !useCode; authViewModel.clearError() }) { Text(if (useCode) "使用密码登录" else "使用验证码登录") }
        ErrorText(authState.error)
        // The trailing if-expression is the last operand of &&. In code mode "12345" keeps the
        // button disabled, while six characters enable it if not loading and the email contains
        // '@'.
        Button({ if (useCode) authViewModel.loginByCode(email, code) else authViewModel.loginByPassword(email, password) }, Modifier.fillMaxWidth().height(50.dp), enabled = !authState.isLoading && email.contains('@') && if (useCode) code.length == 6 else password.isNotEmpty()) { Text(if (authState.isLoading) "登录中…" else "登录") }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { TextButton(onForgot) { Text("忘记密码？") }; TextButton(onNavigateToRegister) { Text("注册账号") } }
    }
}
