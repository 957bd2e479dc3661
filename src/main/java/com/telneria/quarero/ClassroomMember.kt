/*
 * Describes a classroom member by user id; every other attribute is an optional string.
 */
package com.telneria.quarero

data class ClassroomMember(
    val userId: String,
    val role: String? = null,
    val stageStatus: String? = null,
    val joinedAt: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null
)
