/*
 * Holds one immutable view of classroom state; as a data class, it gets changed by making new
 * instances with copy rather than by mutating it.
 */
package com.telneria.quarero

/**
 * The defaults form an empty snapshot: generation 0, a local stream whose userId is "local", and
 * null class info.
 */
data class SdkSnapshot(
    val generation: Long = 0,
    val localStream: StreamInfo = StreamInfo(userId = "local"),
    val classInfo: ClassInfo? = null,
    val interactionPolicy: List<ActionAvailability> = emptyList(),
    val onStageUsers: List<StageUser> = emptyList(),
    val raisedHandUsers: List<StageUser> = emptyList(),
    val members: List<ClassroomMember> = emptyList(),
    val memberCount: Int = 0,
    val membersNextCursor: String? = null,
    val imMessages: List<ImMessage> = emptyList(),
    val bindableRemoteVideoUserIds: Set<String> = emptySet(),
    val localVideoBindable: Boolean = false,
    val needLive: Boolean = false
)
