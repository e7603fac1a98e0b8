/*
 * Decoded upload result holding an object key and URL; both fields are non-null and required.
 */
package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadResponse(val objectKey: String, val url: String)
