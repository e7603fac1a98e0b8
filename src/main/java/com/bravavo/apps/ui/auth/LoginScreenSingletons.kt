/*
 * Defines row-scoped composable lambdas for the auth forgot-password and register actions, each an
 * ActionLabel pairing its text with a symbol.
 */
package com.bravavo.apps.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppSymbol

internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = { ActionLabel("忘记密码", AppSymbol.Lock) }

internal val registerLabel: @Composable RowScope.() -> Unit = { ActionLabel("立即注册", AppSymbol.User) }
