/*
 * Keeps the friend request accept label as one shared RowScope composable lambda, created once
 * with the object.
 */
package com.bravavo.apps.ui.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.bravavo.apps.ui.shared.ActionLabel
import com.bravavo.apps.ui.shared.AppSymbol

object FriendRequestsScreenSingletons {
    internal val acceptLabel: @Composable RowScope.() -> Unit = {
        ActionLabel("接受", AppSymbol.Check)
    }
}
