package quarero

/**
 * The room as the core sees it; remoteVideoUserIds lists the remote users whose video is available.
 */
data class RoomState (
    var phase: RoomPhase,
    var roomId: kotlin.String?,
    var userId: kotlin.String?,
    var localAudioMuted: kotlin.Boolean,
    var localVideoMuted: kotlin.Boolean,
    var remoteVideoUserIds: List<kotlin.String>
){

    /**
     * Kept empty so extension members can be declared on RoomState.Companion.
     */
    companion object
}
