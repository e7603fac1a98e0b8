/*
 * Uploads a picked image, inserts the returned reference into the body text, copies that text into
 * the edited article, and reports any failure through error state.
 */
package com.bravavo.apps.ui.admin

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminArticle
import com.bravavo.apps.ui.shared.PickedImage

import java.util.concurrent.CancellationException

internal suspend fun uploadPickedImage(
    api: AdminApi,
    image: PickedImage,
    uploadingImage: MutableState<Boolean>,
    body: MutableState<TextFieldValue>,
    editor: MutableState<AdminArticle?>,
    imageError: MutableState<String?>,
) {
    // Stays true until the finally block resets it, whatever the outcome.
    uploadingImage.value = true
    try {
        val markdownUrl = api.uploadArticleImage(image.bytes, image.mime)
        val updatedBody = insertArticleImage(body.value, markdownUrl)
        body.value = updatedBody
        // A null editor stays null.
        editor.value = editor.value?.copy(content = updatedBody.text)
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the Exception catch below.
        throw cause
    } catch (error: Exception) {
        imageError.value = error.message ?: "图片上传失败，请重试"
    } finally {
        uploadingImage.value = false
    }
}
