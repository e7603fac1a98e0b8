package com.bravavo.apps.ui.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Created once at file load, so every use passes the same lambda instance.
 */
private val clearBirthDateButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("清空出生日期")
}
