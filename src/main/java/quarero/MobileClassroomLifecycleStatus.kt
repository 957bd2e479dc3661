/*
 * Four classroom lifecycle states; the empty companion object lets extension members be attached
 * to the type.
 */
package quarero

enum class MobileClassroomLifecycleStatus {
    NOT_STARTED,
    IN_PROGRESS,
    ENDED,
    EXPIRED;

    companion object
}
