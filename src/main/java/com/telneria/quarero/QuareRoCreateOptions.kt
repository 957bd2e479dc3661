package com.telneria.quarero

/**
 * SDK creation options.
 */
data class QuareRoCreateOptions(
    val appId: String,
    val backendUrl: String,
    val environment: String? = null,
    val userToken: String? = null,
    val appVersion: String? = null,
    val telemetryUrl: String? = null,
)
