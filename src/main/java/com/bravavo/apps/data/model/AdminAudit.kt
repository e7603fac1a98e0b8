/*
 * Immutable kotlinx-serializable record of an admin action; details and createdAt may be omitted
 * when decoding.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminAudit(
    val id: Long,
    val actorId: Long,
    val action: String,
    val target: String,
    val details: String = "",
    val createdAt: String = "",
)
