package com.bravavo.apps.data.api

import kotlinx.serialization.Serializable

/**
 * File-private; diagnostics has no default, so callers must pass null explicitly.
 */
@Serializable
private data class FeedbackRequest(val content: String, val diagnostics: String?)
