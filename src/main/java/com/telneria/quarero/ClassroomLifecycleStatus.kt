/*
 * Enumerates four lifecycle states; ordinals follow declaration order, so NOT_STARTED is 0.
 */
package com.telneria.quarero

enum class ClassroomLifecycleStatus {
    NOT_STARTED,
    IN_PROGRESS,
    ENDED,
    EXPIRED
}
