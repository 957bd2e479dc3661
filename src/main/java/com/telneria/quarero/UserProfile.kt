/*
 * Identifies a user by userId, with optional display details and role that default to null.
 */
package com.telneria.quarero

public data class UserProfile(
    val userId: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val role: ClassroomRole? = null,
)
