package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

// ============ PROFILE ============

@Serializable
data class UpdateProfileRequest(
    val nickname: String? = null,
    val bio: String? = null,
    val birthDate: String? = null,
    val phoneCountryCode: String? = null,
    val phoneNumber: String? = null
)
