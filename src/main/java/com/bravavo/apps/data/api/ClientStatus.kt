/*
 * Serializable status record, where notes falls back to empty when absent.
 */
package com.bravavo.apps.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientStatus(
    val maintenance: Boolean,
    val version: String,
    val notes: String = ""
)
