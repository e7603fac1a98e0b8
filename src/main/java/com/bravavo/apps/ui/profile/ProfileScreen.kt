/*
 * Compose screens for the profile area: a profile summary with an avatar upload dialog, a profile
 * edit form, a settings menu and a colour theme picker. Each screen gets the current User and
 * navigation callbacks from its caller and reports results only through those callbacks.
 * ProfileAvatar keeps its dialog, upload and error state per user id and hands a picked image to
 * uploadAvatar in a coroutine. EditProfileScreen keeps each form field as its own MutableState
 * holder and passes the holders to saveProfile. ThemeScreen edits colour strings locally and
 * writes them to ThemeSettings.update.
 */
package com.bravavo.apps.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravavo.apps.data.model.User
import com.bravavo.apps.ui.shared.AppSymbol
import com.bravavo.apps.ui.shared.Avatar
import com.bravavo.apps.ui.shared.Confirm
import com.bravavo.apps.ui.shared.ErrorText
import com.bravavo.apps.ui.shared.Field
import com.bravavo.apps.ui.shared.IconAction
import com.bravavo.apps.ui.shared.MenuRow
import com.bravavo.apps.ui.shared.Page
import com.bravavo.apps.ui.shared.BirthDatePicker
import com.bravavo.apps.ui.shared.rememberImagePicker
import com.bravavo.apps.ui.shared.currentDateIso
import com.bravavo.apps.ui.theme.ThemeSettings
import com.bravavo.apps.ui.theme.CoffeeDark
import com.bravavo.apps.ui.theme.ErrorRed
import com.bravavo.apps.ui.theme.TextBrown
import com.bravavo.apps.ui.theme.TextDark
import com.bravavo.apps.ui.theme.TextLight
import com.bravavo.apps.util.ageFromBirthDate
import kotlinx.coroutines.launch

@Composable fun ProfileScreen(user: User, onEdit: () -> Unit, onSettings: () -> Unit, onLogout: () -> Unit, onAvatarSaved: (User) -> Unit) {
    // The logout confirmation stays open only while this flag is true.
    var showLogoutConfirm by remember { mutableStateOf(false) }
    Page("我的", null, actions = { IconAction("设置", AppSymbol.Settings, onClick = onSettings) }) {
        Card(onEdit, colors = CardDefaults.cardColors(Color.White)) {
            Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The role badge reads "超级管理员" only when role equals "SUPER_ADMIN" exactly;
                    // any other value, including null, shows the personal account label.
                    ProfileAvatar(user, 68, onSaved = onAvatarSaved); Column(Modifier.weight(1f)) { Text(user.nickname, style = MaterialTheme.typography.titleLarge); Spacer(Modifier.height(5.dp)); Text(user.email, color = TextBrown, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(8.dp)); Surface(shape = RoundedCornerShape(5.dp), color = CoffeeDark.copy(alpha = 0.08f)) { Text(if (user.role == "SUPER_ADMIN") "超级管理员" else "个人账号", color = CoffeeDark, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) } }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Both a null bio and a blank one, such as "   ", show the same placeholder text.
                Text(user.bio?.ifBlank { "暂无个人说明" } ?: "暂无个人说明", color = TextBrown, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Text("账号与设置", color = TextBrown, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 4.dp, top = 10.dp))
        Card(colors = CardDefaults.cardColors(Color.White)) { MenuRow("编辑个人资料", AppSymbol.Edit, onEdit, "昵称、头像和个人说明"); HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant, modifier = Modifier.padding(start = 68.dp)); MenuRow("设置", AppSymbol.Settings, onSettings, "主题外观与密码管理", tint = Color(0xFF7166F0)) }
        // Logout only opens the confirmation; onLogout runs from the Confirm callback below.
        Card(colors = CardDefaults.cardColors(Color.White)) { MenuRow("退出登录", AppSymbol.Logout, { showLogoutConfirm = true }, tint = ErrorRed) }
        Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.Center) { Text("Harbor Lantern Studio · v1.0", color = TextLight, style = MaterialTheme.typography.bodySmall) }
    }
    // The dialog is closed before onLogout runs, so it is already hidden when the caller navigates
    // away.
    if (showLogoutConfirm) Confirm("退出当前账号？", { showLogoutConfirm = false }, {
        showLogoutConfirm = false
        onLogout()
    })
}

/**
 * Shows a clickable avatar that opens an upload dialog; a picked image that passes the size check
 * goes to uploadAvatar, and onSaved receives the updated User from there.
 */
@Composable
private fun ProfileAvatar(user: User, size: Int, enabled: Boolean = true, onSaved: (User) -> Unit) {
    // The state is keyed on user.id, so a different user gets a closed dialog, no upload in
    // progress and no error. A new User object with the same id keeps the current state.
    val showDialog = remember(user.id) { mutableStateOf(false) }; val uploading = remember(user.id) { mutableStateOf(false) }
    val error = remember(user.id) { mutableStateOf<String?>(null) }; val scope = rememberCoroutineScope()
    // The picker callback drops a null image. It also drops an image that arrives after the dialog
    // was closed or while an upload is already running.
    val picker = rememberImagePicker(onError = { error.value = it }) { image ->
        if (image == null || !showDialog.value || uploading.value) return@rememberImagePicker
        // Both empty files and files over 5 * 1024 * 1024 = 5,242,880 bytes are rejected before
        // upload. A file of exactly 5,242,880 bytes is accepted.
        if (image.bytes.isEmpty() || image.bytes.size > 5 * 1024 * 1024) { error.value = "请选择 5 MB 以内的 PNG 或 JPEG 图片"; return@rememberImagePicker }
        // uploading is set before the coroutine starts, so a second image picked before the launch
        // runs is dropped by the guard above.
        uploading.value = true; error.value = null
        scope.launch { uploadAvatar(image, uploading, error, onSaved, showDialog) }
    }
    // Tapping clears any old error so the dialog opens without a stale message. With enabled
    // false, as while the edit form is saving, the dialog cannot be opened.
    Surface(onClick = { error.value = null; showDialog.value = true }, enabled = enabled, shape = CircleShape) { Avatar(user.avatarUrl, size) }
    // Outside taps and back presses cannot close the dialog while an upload runs. Both buttons are
    // disabled for the same period.
    if (showDialog.value) AlertDialog(onDismissRequest = { if (!uploading.value) showDialog.value = false },
        title = { Text("上传头像") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Avatar(user.avatarUrl, 90) }; Text("PNG 或 JPEG，最大 5 MB"); ErrorText(error.value) } },
        confirmButton = { TextButton(onClick = picker, enabled = !uploading.value) { Text(if (uploading.value) "上传中…" else "更换头像") } },
        dismissButton = { TextButton({ showDialog.value = false }, enabled = !uploading.value) { Text("取消") } })
}


@Composable fun EditProfileScreen(user: User, onBack: () -> Unit, onSaved: (User) -> Unit) {
    // Each field is kept as a MutableState holder, not just as a delegated var, so saveProfile can
    // receive the holders themselves.
    val nicknameState = remember { mutableStateOf(user.nickname) }; var nickname by nicknameState
    val bioState = remember { mutableStateOf(user.bio.orEmpty()) }; var bio by bioState
    // Only the birth date uses rememberSaveable; its value starts as the stored date or "" but
    // stays nullable because the picker callback may set null.
    val birthDateState = rememberSaveable { mutableStateOf<String?>(user.birthDate.orEmpty()) }; var birthDate by birthDateState
    val phoneCountryCodeState = remember { mutableStateOf(user.phoneCountryCode.orEmpty()) }; var phoneCountryCode by phoneCountryCodeState
    val phoneNumberState = remember { mutableStateOf(user.phoneNumber.orEmpty()) }; var phoneNumber by phoneNumberState
    // saving both disables the save button and disables the avatar, so the two updates do not
    // overlap.
    val savingState = remember { mutableStateOf(false) }; var saving by savingState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val scope = rememberCoroutineScope()
    Page("编辑个人资料", onBack) {
        ProfileAvatar(user, 90, enabled = !saving, onSaved = onSaved)
        Text("点击头像更换", style = MaterialTheme.typography.bodySmall)
        // The nickname is cut to 64 characters as it is typed. The save button also needs at least
        // 2 characters after trimming, so " a " (1 character) keeps it disabled.
        Field("昵称", nickname, { nickname = it.take(64) })
        BirthDatePicker(user.birthDate.orEmpty(), { birthDate = it }, optional = false)
        // The age line appears only when ageFromBirthDate returns non-null for the current
        // birthDate and today's ISO date.
        ageFromBirthDate(birthDate.orEmpty(), currentDateIso())?.let { age -> Text("年龄：${age}岁（根据出生日期计算）") }
        Field("电话国码", phoneCountryCode, { phoneCountryCode = it })
        // Every non-digit is dropped, so typing "+1 (555) 010" stores "1555010".
        Field("电话号码", phoneNumber, { phoneNumber = it.filter(Char::isDigit) })
        // Bio input is capped at 500 characters.
        Field("个人说明", bio, { bio = it.take(500) }, multiline = true)
        ErrorText(error)
        // saveProfile checks the phone pair and the birth date first. onBack runs only after
        // onSaved succeeds, and saving is cleared on both paths.
        Button({ scope.launch { saveProfile(savingState, errorState, nicknameState, bioState, birthDateState, phoneCountryCodeState, phoneNumberState, onSaved, onBack) } }, enabled = !saving && nickname.trim().length >= 2 && birthDate != null) { Text(if (saving) "保存中…" else "保存资料") }
    }
}

/**
 * A static menu with no state of its own. Each row only forwards its click to the matching
 * navigation callback.
 */
@Composable fun SettingsScreen(onBack: () -> Unit, onTheme: () -> Unit, onPassword: () -> Unit, onUpdates: () -> Unit, onFeedback: () -> Unit, onPrivacy: () -> Unit) = Page("设置", onBack) {
    Text("通用", color = TextBrown, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 4.dp))
    Card(colors = CardDefaults.cardColors(Color.White)) { MenuRow("主题设置", AppSymbol.Palette, onTheme, "背景与菜单颜色", tint = Color(0xFF7166F0)); MenuRow("检查更新", AppSymbol.Refresh, onUpdates, "版本说明与下载"); MenuRow("意见反馈", AppSymbol.Chat, onFeedback, "提交问题或建议") }
    Text("账号安全", color = TextBrown, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 4.dp, top = 8.dp))
    Card(colors = CardDefaults.cardColors(Color.White)) { MenuRow("修改密码", AppSymbol.Lock, onPassword, "原密码或邮箱验证"); MenuRow("隐私与账号", AppSymbol.Shield, onPrivacy, "隐私说明、退出其他设备和注销") }
}

@Composable fun ThemeScreen(onBack: () -> Unit) {
    // Both colours start from the values stored in ThemeSettings and are edited locally. Nothing
    // is stored until one of the update calls below runs.
    var background by remember { mutableStateOf(ThemeSettings.background) }; var menu by remember { mutableStateOf(ThemeSettings.menu) }
    Page("主题设置", onBack) {
        Text("颜色保存在这台设备。支持自定义 #RRGGBB 颜色。")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Each preset is a (name, background, menu) triple. A card counts as selected when the
            // current menu colour equals its fg string exactly. A menu value with different letter
            // case therefore selects no card.
            listOf(Triple("天蓝", "#F5F7FA", "#3370FF"), Triple("薄荷", "#F0FDF4", "#047857"), Triple("暖白", "#FFFBEB", "#92400E"), Triple("淡紫", "#FAF5FF", "#7E22CE"), Triple("浅灰", "#F3F4F6", "#374151")).forEach { (name, bg, fg) ->
                Card(Modifier.width(88.dp).clickable { background = bg; menu = fg; ThemeSettings.update(bg, fg) }, colors = CardDefaults.cardColors(Color.White), border = BorderStroke(if (menu == fg) 1.5.dp else 1.dp, if (menu == fg) ThemeSettings.color(fg) else MaterialTheme.colorScheme.outlineVariant)) { Box(Modifier.fillMaxWidth().height(66.dp).background(ThemeSettings.color(bg)).padding(10.dp), contentAlignment = Alignment.TopStart) { Box(Modifier.width(16.dp).fillMaxHeight().background(ThemeSettings.color(fg), RoundedCornerShape(5.dp))); Box(Modifier.padding(start = 23.dp, top = 6.dp).fillMaxWidth().height(13.dp).background(Color.White, RoundedCornerShape(4.dp))) }; Text(name, fontSize = 12.sp, color = TextDark, modifier = Modifier.padding(12.dp)) }
            }
        }
        // Typing here only changes the local strings; the theme is not changed until the apply
        // button is pressed.
        Field("背景色", background, { background = it }); Field("菜单颜色", menu, { menu = it })
        // Apply is enabled only when ThemeSettings.valid accepts both strings. Clicking a preset
        // card, by contrast, calls update at once without this check.
        Button({ ThemeSettings.update(background, menu) }, enabled = ThemeSettings.valid(background) && ThemeSettings.valid(menu)) { Text("应用自定义") }
        // Resets both local strings to the default blue pair and stores them straight away, so the
        // fields and the stored theme match again.
        TextButton({ background = "#F5F7FA"; menu = "#3370FF"; ThemeSettings.update(background, menu) }) { Text("恢复默认蓝色") }
    }
}
