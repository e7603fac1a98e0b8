/*
 * Exception carrying an integer status with its message; catchable as IllegalStateException.
 */
package com.bravavo.apps.data.api

class ApiFailure(
    val status: Int,
    message: String
) : IllegalStateException(message)
