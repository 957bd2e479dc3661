/*
 * Groups named integer constants with an operation timeout of 30,000 milliseconds, that is thirty
 * seconds.
 */
package com.telneria.quarero.adapter.im.openim

internal object AdapterTokens {
    const val PLATFORM_ANDROID = 2
    const val LOG_ERROR = 2
    const val SESSION_GROUP = 3
    const val MESSAGE_TEXT = 101
    const val MESSAGE_CUSTOM = 110
    const val OPERATION_TIMEOUT_MS = 30_000L
}
