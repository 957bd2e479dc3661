/*
 * Enumerates domain readiness states and parses their lowercase wire names.
 */
package com.telneria.quarero

/**
 * Domain availability and readiness state.
 */
enum class DomainState {
    DISABLED,
    PENDING,
    READY,
    FAILED;

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other string, such as "Ready", yields
         * DISABLED.
         */
        fun fromWire(value: String): DomainState =
            when (value) {
                "pending" -> PENDING
                "ready" -> READY
                "failed" -> FAILED
                else -> DISABLED
            }
    }
}
