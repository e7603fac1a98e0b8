/*
 * Holds one fixed Text composable with a RowScope receiver, shared by the password screen.
 */
package com.bravavo.apps.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PasswordScreenSingletons {
    val reverifyEmailLabel: @Composable RowScope.() -> Unit = { Text("重新验证邮箱") }
}
