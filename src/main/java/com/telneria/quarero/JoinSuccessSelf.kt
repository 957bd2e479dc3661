/*
 * Holds the joining user's required id plus profile, role, stage status and five permission flags,
 * each null unless given.
 */
package com.telneria.quarero

data class JoinSuccessSelf(
    val userId: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val role: String? = null,
    val stageStatus: String? = null,
    val canUseMicrophone: Boolean? = null,
    val canUseCamera: Boolean? = null,
    val canSendMessage: Boolean? = null,
    val canUseWhiteboard: Boolean? = null,
    val canScreenShare: Boolean? = null,
)
