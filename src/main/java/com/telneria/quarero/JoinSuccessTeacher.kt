/*
 * Teacher identity: a required user id with optional name and avatar.
 */
package com.telneria.quarero

data class JoinSuccessTeacher(
    val userId: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
)
