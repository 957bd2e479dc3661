/*
 * Holds one user's optional capability flags, where null leaves a capability unspecified, distinct
 * from false.
 */
package com.telneria.quarero

public data class UserPermission(
    val userId: String,
    val canUseMicrophone: Boolean? = null,
    val canUseCamera: Boolean? = null,
    val canSendMessage: Boolean? = null,
    val canUseWhiteboard: Boolean? = null,
    val canScreenShare: Boolean? = null,
)
