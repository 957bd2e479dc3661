/*
 * Lists the classroom and whiteboard signal type strings and collects them in one set for
 * membership checks.
 */
package com.telneria.quarero.adapter.im.openim

object ClassroomImSignalType {
    const val STARTED = "classroom.started"
    const val ENDED = "classroom.ended"
    const val EXPIRED = "classroom.expired"
    const val UPDATED = "classroom.updated"
    const val PRESENCE = "classroom.presence"
    const val WHITEBOARD_COURSEWARE_ADDED = "classroom.whiteboard_courseware_added"
    const val MEDIA_CONTROL = "classroom.media_control"
    const val WHITEBOARD_SYNC = "whiteboard.sync"
    const val WHITEBOARD_SYNC_CHUNK = "whiteboard.sync_chunk"
    const val WHITEBOARD_LIVE_STROKE = "whiteboard.live_stroke"

    /**
     * This set backs isClassroomImSignalType. A new type constant is rejected by that check until
     * it is also added here.
     */
    val ALL = setOf(
        STARTED,
        ENDED,
        EXPIRED,
        UPDATED,
        PRESENCE,
        WHITEBOARD_COURSEWARE_ADDED,
        MEDIA_CONTROL,
        WHITEBOARD_SYNC,
        WHITEBOARD_SYNC_CHUNK,
        WHITEBOARD_LIVE_STROKE
    )
}
