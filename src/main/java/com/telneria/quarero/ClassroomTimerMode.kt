/*
 * Enumerates three timer modes, the type of the optional timerMode field in ClassInfo.
 */
package com.telneria.quarero

enum class ClassroomTimerMode {
    HIDDEN,
    COUNTDOWN,
    ELAPSED
}
