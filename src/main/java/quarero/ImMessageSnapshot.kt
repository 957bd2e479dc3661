package quarero

/**
 * One chat message the core keeps; sentAt is in milliseconds since the epoch.
 */
data class ImMessageSnapshot (
    var id: kotlin.String,
    var conversationId: kotlin.String,
    var senderId: kotlin.String,
    var content: kotlin.String,
    var sentAt: kotlin.ULong
){

    /**
     * Kept empty so extension members can be declared on ImMessageSnapshot.Companion.
     */
    companion object
}
