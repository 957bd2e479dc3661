/*
 * Bundles the classroom, the user's own data, on-stage users and class data; the whiteboard
 * defaults to null.
 */
package com.telneria.quarero

data class JoinSuccessInfo(
    val classroom: JoinSuccessClassroom,
    val self: JoinSuccessSelf,
    val onStageUsers: List<StageUser>,
    val classInfo: ClassInfo,
    val whiteboard: JoinSuccessWhiteboard? = null,
)
