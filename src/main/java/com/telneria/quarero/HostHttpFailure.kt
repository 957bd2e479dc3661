/*
 * Exception that carries an HTTP status code alongside its message text.
 */
package com.telneria.quarero

class HostHttpFailure(
    val statusCode: Int,
    message: String,
) : Exception(message)
