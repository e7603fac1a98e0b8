package com.bravavo.apps.ui.shared

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** An image picked on the device: its bytes and mime type. */
class PickedImage(val bytes: ByteArray, val mime: String)

/**
 * Returns a launcher for the system image picker. The picked image is read into memory and handed
 * to onPicked (null when the user cancels); a read failure goes to onError.
 */
@Composable
fun rememberImagePicker(onError: (String) -> Unit = {}, onPicked: (PickedImage?) -> Unit): () -> Unit {
    val context = LocalContext.current
    val currentError by rememberUpdatedState(onError)
    val currentPicked by rememberUpdatedState(onPicked)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult currentPicked(null)
        try {
            val resolver = context.contentResolver
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取图片")
            currentPicked(PickedImage(bytes, resolver.getType(uri) ?: "image/jpeg"))
        } catch (e: Exception) {
            currentError(e.message ?: "无法读取图片")
        }
    }
    return { launcher.launch("image/*") }
}

/** The system back key, while enabled. */
@Composable
fun PlatformBackHandler(enabled: Boolean = true, onBack: () -> Unit) = BackHandler(enabled, onBack)

/**
 * Status bar icons: dark over the app's light pages (dark = true), light over the splash photo
 * (darkText = false, lightStatusBar = true).
 */
@Composable
fun SystemBars(dark: Boolean = false, darkText: Boolean = dark, lightStatusBar: Boolean = !darkText) {
    val view = LocalView.current
    SideEffect {
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkText && !lightStatusBar
    }
}
