/*
 * Records one user's stage status; only displayName may be omitted.
 */
package com.telneria.quarero

data class StageUser(
    val userId: String,
    val displayName: String? = null,
    val onStage: Boolean,
)
