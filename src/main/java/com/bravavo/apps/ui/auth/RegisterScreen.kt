/*
 * Shows a registration form whose field values live in local Compose state, and submits them
 * through AuthViewModel.register once every check passes. Success is not read from the button
 * click: it comes back through the view model's state flow, where a true isLoggedIn triggers the
 * success callback. Loading and server errors are read from that same state.
 */
package com.bravavo.apps.ui.auth

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.bravavo.apps.data.model.RegisterRequest
import com.bravavo.apps.ui.shared.BirthDatePicker
import com.bravavo.apps.ui.shared.BrandLogo
import com.bravavo.apps.ui.shared.CodeField
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.Field
import com.bravavo.apps.ui.shared.Page
import com.bravavo.apps.util.validPhone
import com.bravavo.apps.viewmodel.AuthViewModel

@Composable
fun RegisterScreen(
    authViewModel: AuthViewModel, onNavigateToLogin: () -> Unit, onRegisterSuccess: () -> Unit
) {
    val state by authViewModel.state.collectAsState()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Only the birth date uses saved state, so it survives activity recreation; the other fields
    // use plain remember and return to their initial values.
    var birthDate by rememberSaveable { mutableStateOf<String?>(null) }
    var countryCode by remember { mutableStateOf("+86") }
    var phone by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    // Keyed on isLoggedIn, this reruns whenever the flag flips, and it also fires on first
    // composition if the user is already logged in.
    LaunchedEffect(state.isLoggedIn) { if (state.isLoggedIn) onRegisterSuccess() }
    Page("注册", onNavigateToLogin) {
        BrandLogo()
        Field("电子邮箱", email, { email = it })
        CodeField(email, "REGISTER", code, { code = it })
        Field("昵称（2–64字）", nickname, { nickname = it.take(64) })
        BirthDatePicker("", { birthDate = it })
        Field("电话国码", countryCode, { countryCode = it })
        // Non-digits are dropped as the user types, so "138-0000" is stored as "1380000".
        Field("电话号码", phone, { phone = it.filter(Char::isDigit) })
        Field("个人说明（可选）", bio, { bio = it.take(500) }, multiline = true)
        Field("密码（至少6位）", password, { password = it }, true)
        Field("确认密码", confirm, { confirm = it }, true)
        Text("注册后使用默认头像，可在个人资料中更换。")
        ErrorText(state.error)
        if (phone.isNotBlank() && !validPhone(countryCode, phone, true)) ErrorText("国码应为 +86 等格式，号码4至14位，合计不超过15位数字")
        if (confirm.isNotEmpty() && confirm != password) ErrorText("两次密码不一致")
        // The password must match its confirmation exactly, and the nickname counts after
        // trimming, so "  a " fails the two-character minimum.
        val canRegister = !state.isLoading && email.contains('@') && code.length == 6 && nickname.trim().length >= 2 && password.length >= 6 && confirm == password && birthDate != null && validPhone(countryCode, phone, true)
        // The null fallback only satisfies the type, because the button is disabled while no birth
        // date is chosen; email, nickname and bio are trimmed here, but the passwords are sent as
        // typed.
        Button(onClick = { authViewModel.register(RegisterRequest(email.trim(), code, nickname.trim(), password, confirm, birthDate ?: "", countryCode, phone, bio.trim())) }, enabled = canRegister) {
            Text(if (state.isLoading) "注册中…" else "注册")
        }
    }
}
