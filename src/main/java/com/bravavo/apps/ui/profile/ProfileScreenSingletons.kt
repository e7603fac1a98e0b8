/*
 * Keeps profile-screen label composables as lambda values created once with the object, so every
 * caller reuses the same instances.
 */
package com.bravavo.apps.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppSymbol

internal object ProfileScreenSingletons {
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    /**
     * Unlike the other labels, this one has no RowScope receiver, so it can be placed outside a
     * row.
     */
    val avatarLabel: @Composable () -> Unit = { Text("头像") }

    val applyColorLabel: @Composable RowScope.() -> Unit = { ActionLabel("应用颜色", AppSymbol.Palette) }

    val restoreColorLabel: @Composable RowScope.() -> Unit = { ActionLabel("恢复默认颜色", AppSymbol.Refresh) }
}
