package com.bravavo.apps.data.api

/**
 * These are the Android values of the app's platform settings.
 */
val defaultApiBaseUrl: String = "https://api.brewhouse.example"
val appVersion: String
    get() = "1.0.1"
val diagnosticPlatform: String = "Android"

/** The API base URL: the system property api.base.url when set (runs and tests), else the default. */
@JvmName("readDefaultApiBaseUrl")
fun getDefaultApiBaseUrl(): String = System.getProperty("api.base.url") ?: defaultApiBaseUrl
