/*
 * Stores the access token, refresh token and user id in key-value settings. Login status depends
 * only on whether an access token is stored, and clearTokens removes all three keys.
 */
package com.bravavo.apps.util

import com.russhwolf.settings.Settings

class TokenManager(
    private val settings: Settings = Settings()
) {
    fun saveTokens(accessToken: String, refreshToken: String) {
        settings.putString("access_token", accessToken)
        settings.putString("refresh_token", refreshToken)
    }

    fun getAccessToken(): String? = settings.getStringOrNull("access_token")

    fun getRefreshToken(): String? = settings.getStringOrNull("refresh_token")

    fun clearTokens() {
        settings.remove("access_token")
        settings.remove("refresh_token")
        settings.remove("user_id")
    }

    fun isLoggedIn(): Boolean = getAccessToken() != null

    fun saveUserId(id: Long) {
        settings.putLong("user_id", id)
    }

    /**
     * Returns 0 when no id is stored, for example after clearTokens.
     */
    fun getUserId(): Long = settings.getLong("user_id", 0L)
}
