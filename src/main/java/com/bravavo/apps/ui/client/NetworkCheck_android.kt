package com.bravavo.apps.ui.client

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

// Returns a check that reports whether a network is active, or null when no ConnectivityManager is available.
@Composable
fun rememberNetworkCheck(): () -> Boolean? {
    val context = LocalContext.current
    // Keyed on context, so the service lookup reruns only when the context changes.
    return remember(context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Each call reads activeNetwork afresh.
        {
            if (cm != null) cm.activeNetwork != null else null
        }
    }
}
