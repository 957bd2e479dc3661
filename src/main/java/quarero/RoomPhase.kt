/*
 * Five room phases declared IDLE, JOINING, IN_ROOM, LEAVING, RECONNECTING, fixing their ordinals
 * at zero to four.
 */
package quarero

enum class RoomPhase {
    IDLE,
    JOINING,
    IN_ROOM,
    LEAVING,
    RECONNECTING;

    companion object
}
