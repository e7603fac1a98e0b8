package com.bravavo.apps.data.api

/**
 * These are the Android actual values for the shared expect declarations.
 */
actual val defaultApiBaseUrl: String = "https://api.brewhouse.example"
actual val appVersion: String
    get() = "1.0.1"
actual val diagnosticPlatform: String = "Android"
