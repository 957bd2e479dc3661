/*
 * Holds a classroom id, phase and lifecycle status, plus an optional title and timer settings.
 */
package com.telneria.quarero

data class ClassInfo(
    val classroomId: String,
    val phase: ClassPhase,
    val lifecycleStatus: ClassroomLifecycleStatus,
    val title: String? = null,
    val timerMode: ClassroomTimerMode? = null,
    val timerSeconds: Long? = null
)
