package com.telneria.quarero

/**
 * Only the status value is used; startsAt, endsAt and nowMs never affect the result.
 */
internal fun resolveEffectiveClassroomStatus(
  status: String?,
  startsAt: String? = null,
  endsAt: String? = null,
  nowMs: Long = 0L,
): String {
  val normalizedStatus = status?.trim()?.lowercase().orEmpty()
  // A null, empty or blank status becomes "pending", e.g. "  LIVE " gives "live" and "" gives
  // "pending".
  return normalizedStatus.ifEmpty { "pending" }
}

internal fun mapClassroomStatusToPhase(status: String?): ClassPhase {
  // Matching is case- and whitespace-insensitive; any unknown status, including "pending", maps to
  // ENTERED.
  return when (status?.trim()?.lowercase()) {
    "expired" -> ClassPhase.ENDED
    "live" -> ClassPhase.IN_CLASS
    "ended" -> ClassPhase.ENDED
    else -> ClassPhase.ENTERED
  }
}

internal fun mapClassroomLifecycleStatus(status: String?): ClassroomLifecycleStatus {
  // Same keys as the phase mapping; anything unrecognised counts as NOT_STARTED.
  return when (status?.trim()?.lowercase()) {
    "expired" -> ClassroomLifecycleStatus.EXPIRED
    "live" -> ClassroomLifecycleStatus.IN_PROGRESS
    "ended" -> ClassroomLifecycleStatus.ENDED
    else -> ClassroomLifecycleStatus.NOT_STARTED
  }
}

internal fun JoinHttpClient.JoinPayload.toJoinSuccessInfo(): JoinSuccessInfo {
  val joinClassroom =
    JoinSuccessClassroom(
      classroomId = classroom.classroomId,
      name = classroom.name,
      status = classroom.status,
      serverTime = serverTime,
      startsAt = classroom.startsAt,
      actualStartedAt = classroom.actualStartedAt,
      teacher = classroom.teacher?.let {
        JoinSuccessTeacher(
          userId = it.userId,
          displayName = it.displayName,
          avatarUrl = it.avatarUrl,
        )
      },
    )
  val joinSelf =
    JoinSuccessSelf(
      userId = session.eduUserId ?: "unknown",
      displayName = session.nickname,
      avatarUrl = session.avatar,
      role = self.role,
      stageStatus = self.stageStatus,
      canUseMicrophone = self.canUseMicrophone,
      canUseCamera = self.canUseCamera,
      canSendMessage = self.canSendMessage,
      canUseWhiteboard = self.canUseWhiteboard,
      canScreenShare = self.canScreenShare,
    )
  val joinOnStageMembers =
    onStageMembers.map {
      // Members returned by the join payload are on stage.
      StageUser(
        userId = it.userId,
        displayName = it.displayName,
        onStage = true,
      )
    }.toMutableList()
  val localEduUserId = session.eduUserId
  // The local user is added to the stage list only when on stage, has a non-blank id and is not
  // already listed, so it never appears twice.
  if (self.stageStatus == "on" && !localEduUserId.isNullOrBlank() && joinOnStageMembers.none { it.userId == localEduUserId }) {
    joinOnStageMembers +=
      StageUser(
        userId = localEduUserId,
        displayName = session.nickname,
        onStage = true,
      )
  }
  return JoinSuccessInfo(
    classroom = joinClassroom,
    self = joinSelf,
    onStageUsers = joinOnStageMembers,
    classInfo =
      ClassInfo(
        classroomId = joinClassroom.classroomId,
        phase = mapClassroomStatusToPhase(joinClassroom.status),
        lifecycleStatus = mapClassroomLifecycleStatus(joinClassroom.status),
        title = joinClassroom.name,
      ),
    whiteboard = whiteboard?.let {
      JoinSuccessWhiteboard(
        token = it.token,
        roomId = it.roomId,
        userId = it.userId,
        appId = it.appId,
        role = it.role,
        expiresIn = it.expiresIn,
        expiresAt = it.expiresAt,
      )
    },
  )
}
