/*
 * Pairs an action name with its availability flag and an optional reason.
 */
package com.telneria.quarero

data class ActionAvailability(
    val action: String,
    val available: Boolean,
    val reason: String? = null
)
