/*
 * Fixes the signal description string and checks a string against the known signal types.
 */
package com.telneria.quarero.adapter.im.openim

const val CLASSROOM_IM_SIGNAL_DESC = "eduskit.classroom.signal"

fun isClassroomImSignalType(value: String): Boolean {
    return value in ClassroomImSignalType.ALL
}
