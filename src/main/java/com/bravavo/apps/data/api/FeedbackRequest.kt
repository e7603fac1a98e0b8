package com.bravavo.apps.data.api

import kotlinx.serialization.Serializable

/**
 * diagnostics has no default, so callers must pass null explicitly.
 */
@Serializable
internal data class FeedbackRequest(val content: String, val diagnostics: String?)
