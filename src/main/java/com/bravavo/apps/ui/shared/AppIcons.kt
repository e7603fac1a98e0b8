/*
 * Draws the app's icons from generated drawable resources, keyed by the AppSymbol enum. AppIcon
 * turns a symbol into a painter and renders it with a size and tint. ActionLabel places a smaller
 * icon beside text, and IconAction wraps one in a clickable button whose label becomes the
 * accessibility description. Both helpers go through the one symbol-to-resource mapping in
 * AppIcon.
 */
package com.bravavo.apps.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import apps.composeapp.generated.resources.Res
import apps.composeapp.generated.resources.ic_add_friend
import apps.composeapp.generated.resources.ic_ai
import apps.composeapp.generated.resources.ic_arrow_left
import apps.composeapp.generated.resources.ic_arrow_right
import apps.composeapp.generated.resources.ic_book
import apps.composeapp.generated.resources.ic_chat
import apps.composeapp.generated.resources.ic_check
import apps.composeapp.generated.resources.ic_contacts
import apps.composeapp.generated.resources.ic_copy
import apps.composeapp.generated.resources.ic_document
import apps.composeapp.generated.resources.ic_edit
import apps.composeapp.generated.resources.ic_eye
import apps.composeapp.generated.resources.ic_grid
import apps.composeapp.generated.resources.ic_history
import apps.composeapp.generated.resources.ic_image
import apps.composeapp.generated.resources.ic_inbox
import apps.composeapp.generated.resources.ic_info
import apps.composeapp.generated.resources.ic_lock
import apps.composeapp.generated.resources.ic_log
import apps.composeapp.generated.resources.ic_logout
import apps.composeapp.generated.resources.ic_palette
import apps.composeapp.generated.resources.ic_plus
import apps.composeapp.generated.resources.ic_refresh
import apps.composeapp.generated.resources.ic_search
import apps.composeapp.generated.resources.ic_send
import apps.composeapp.generated.resources.ic_settings
import apps.composeapp.generated.resources.ic_shield
import apps.composeapp.generated.resources.ic_stop
import apps.composeapp.generated.resources.ic_trash
import apps.composeapp.generated.resources.ic_user

/**
 * By default the icon is 22 dp and takes the surrounding content color, so inside a button or text
 * row it matches its context unless a tint is passed. A null description leaves the icon without a
 * content description, which treats it as decorative.
 */
@Composable
fun AppIcon(
    symbol: AppSymbol,
    description: String? = null,
    modifier: Modifier = Modifier.size(22.dp),
    tint: Color = LocalContentColor.current,
) {
    // The when is exhaustive over the enum and has no else branch. A new AppSymbol entry without a
    // matching drawable here therefore fails to compile instead of showing a wrong icon.
    val icon = when (symbol) {
        AppSymbol.Chat -> Res.drawable.ic_chat
        AppSymbol.Book -> Res.drawable.ic_book
        AppSymbol.Ai -> Res.drawable.ic_ai
        AppSymbol.User -> Res.drawable.ic_user
        AppSymbol.Shield -> Res.drawable.ic_shield
        AppSymbol.ArrowRight -> Res.drawable.ic_arrow_right
        AppSymbol.ArrowLeft -> Res.drawable.ic_arrow_left
        AppSymbol.Settings -> Res.drawable.ic_settings
        AppSymbol.Edit -> Res.drawable.ic_edit
        AppSymbol.Logout -> Res.drawable.ic_logout
        AppSymbol.Palette -> Res.drawable.ic_palette
        AppSymbol.Lock -> Res.drawable.ic_lock
        AppSymbol.Search -> Res.drawable.ic_search
        AppSymbol.AddFriend -> Res.drawable.ic_add_friend
        AppSymbol.Contacts -> Res.drawable.ic_contacts
        AppSymbol.Inbox -> Res.drawable.ic_inbox
        AppSymbol.Plus -> Res.drawable.ic_plus
        AppSymbol.Send -> Res.drawable.ic_send
        AppSymbol.Refresh -> Res.drawable.ic_refresh
        AppSymbol.History -> Res.drawable.ic_history
        AppSymbol.Copy -> Res.drawable.ic_copy
        AppSymbol.Trash -> Res.drawable.ic_trash
        AppSymbol.Stop -> Res.drawable.ic_stop
        AppSymbol.Check -> Res.drawable.ic_check
        AppSymbol.Document -> Res.drawable.ic_document
        AppSymbol.Eye -> Res.drawable.ic_eye
        AppSymbol.Log -> Res.drawable.ic_log
        AppSymbol.Grid -> Res.drawable.ic_grid
        AppSymbol.Info -> Res.drawable.ic_info
        AppSymbol.Image -> Res.drawable.ic_image
    }
    // A modifier passed by the caller replaces the default one entirely, so a caller that supplies
    // its own modifier loses the 22 dp size and must set a size itself.
    Icon(
        painter = painterResource(icon),
        contentDescription = description,
        modifier = modifier,
        tint = tint,
    )
}

/** Icon and label shown side by side in a row. */
@Composable
fun ActionLabel(label: String, symbol: AppSymbol) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // No description is passed because the text beside the icon carries the meaning. The 18 dp
        // size keeps the icon smaller than the 22 dp default.
        AppIcon(symbol, modifier = Modifier.size(18.dp))
        Text(text = label)
    }
}

/** An icon button whose label serves as the icon's content description. */
@Composable
fun IconAction(
    label: String,
    symbol: AppSymbol,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, enabled = enabled) {
        // The label serves as the description because the button shows no visible text. Tint falls
        // back to the content color that IconButton provides, so the icon follows the button's
        // disabled coloring when enabled is false.
        AppIcon(symbol, label)
    }
}
