/*
 * Serializable wrapper that holds a single reset token string.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetGrant(val resetToken: String)
