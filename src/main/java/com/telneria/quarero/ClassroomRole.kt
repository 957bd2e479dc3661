package com.telneria.quarero

/** Roles in a classroom */
enum class ClassroomRole {
    /**
     * Role values here; ClassroomMember.role holds a string, not this enum.
     */
    TEACHER,
    STUDENT,
    ASSISTANT,
    OBSERVER
}
