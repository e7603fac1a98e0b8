/*
 * Serializable record of AI usage: remaining turns, waiting count, busy flag.
 */
package com.bravavo.apps.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AiUsage(
    val remainingTurns: Long,
    val waiting: Int,
    val busy: Boolean
)
