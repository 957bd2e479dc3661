package com.telneria.quarero

/**
 * Classroom enter parameters.
 */
data class EnterClassroomParams(
    val classroomId: String,
    val userId: String,
    val displayName: String,
    val role: ClassroomRole? = null,
    val userToken: String? = null,
)
