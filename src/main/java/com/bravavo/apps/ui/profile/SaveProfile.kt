/*
 * Checks the profile form fields, sends a single update request, then hands the saved user to
 * onSaved before calling onBack. The busy flag stays true for the whole call and is cleared in
 * finally. Any failure other than cancellation ends up as a message in error rather than being
 * thrown.
 */
package com.bravavo.apps.ui.profile

import androidx.compose.runtime.MutableState
import com.bravavo.apps.data.api.UserApi
import com.bravavo.apps.data.model.UpdateProfileRequest
import com.bravavo.apps.data.model.User
import com.bravavo.apps.data.model.required
import com.bravavo.apps.ui.shared.currentDateIso
import com.bravavo.apps.util.ageFromBirthDate
import com.bravavo.apps.util.validPhone
import java.util.concurrent.CancellationException

internal suspend fun saveProfile(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    bio: MutableState<String>,
    birth: MutableState<String?>,
    country: MutableState<String>,
    phone: MutableState<String>,
    onSaved: (User) -> Unit,
    onBack: () -> Unit,
) {
    busy.value = true
    error.value = null
    try {
        // Each require throws IllegalArgumentException whose message, a user prompt, lands in
        // error; country code and phone must be both blank or both filled.
        require(country.value.isBlank() == phone.value.isBlank()) { "请同时填写国码和电话号码，或同时清空" }
        // Only an empty birth string skips the date check; null is passed on as an empty string.
        require(birth.value == "" || ageFromBirthDate(birth.value ?: "", currentDateIso()) != null) { "请输入有效且不晚于今天的出生日期" }
        require(validPhone(country.value, phone.value)) { "请检查国码和电话号码（总长度不超过15位）" }
        // Name and bio are trimmed, a blank birth date is sent as null, and country and phone are
        // sent as entered.
        val saved = UserApi().updateProfile(UpdateProfileRequest(
            name.value.trim(),
            bio.value.trim(),
            birth.value?.ifBlank { null },
            country.value,
            phone.value,
        )).required()
        onSaved(saved)
        onBack()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
