package quarero

/**
 * One event from the core; which optional fields are set depends on kind.
 */
data class Event (
    var kind: QuareroEventKind,
    var roomId: kotlin.String?,
    var muted: kotlin.Boolean?,
    var error: ErrorInfo?,
    var title: kotlin.String?,
    var classPhase: MobileClassPhase?,
    var payloadJson: kotlin.String?
){

    /**
     * This empty companion lets extensions be declared on Event.Companion.
     */
    companion object
}
