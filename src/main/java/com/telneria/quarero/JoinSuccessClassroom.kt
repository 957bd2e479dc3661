/*
 * Holds classroom details given to callers after join; toJoinSuccessInfo fills it from the parsed
 * payload.
 */
package com.telneria.quarero

data class JoinSuccessClassroom(
  val classroomId: String,
  val name: String? = null,
  val status: String? = null,
  val serverTime: String? = null,
  val startsAt: String? = null,
  val actualStartedAt: String? = null,
  val teacher: JoinSuccessTeacher? = null,
)
