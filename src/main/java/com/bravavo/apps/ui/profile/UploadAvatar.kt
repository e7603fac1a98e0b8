/*
 * Uploads the picked image bytes with their MIME type as the avatar, passes the returned user to
 * onSaved, then sets open to false.
 */
package com.bravavo.apps.ui.profile

import androidx.compose.runtime.MutableState
import com.bravavo.apps.data.api.UserApi
import com.bravavo.apps.data.model.User
import com.bravavo.apps.ui.shared.PickedImage
import java.util.concurrent.CancellationException

internal suspend fun uploadAvatar(
    image: PickedImage,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onSaved: (User) -> Unit,
    open: MutableState<Boolean>,
) {
    try {
        onSaved(UserApi().avatar(image.bytes, image.mime))
        open.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On failure open stays true and the message is shown, with a fixed retry prompt when the
        // message is null.
        error.value = e.message ?: "头像上传失败，请重试"
    } finally {
        // This function only clears busy and never sets it to true.
        busy.value = false
    }
}
