/*
 * Mutable record of one classroom's state: phase, lifecycle status, user-id lists, member
 * snapshots with a separate unsigned count, and nullable ids, title and cursor.
 */
package quarero

data class BackendSnapshot (
    var classroomId: kotlin.String?, 
    var classPhase: MobileClassPhase, 
    var lifecycleStatus: MobileClassroomLifecycleStatus, 
    var localUserId: kotlin.String?, 
    var onStageUserIds: List<kotlin.String>, 
    var raisedHandUserIds: List<kotlin.String>, 
    var classroomTitle: kotlin.String?, 
    var needLive: kotlin.Boolean, 
    var members: List<ClassroomMemberSnapshot>, 
    var memberCount: kotlin.UInt, 
    var membersNextCursor: kotlin.String?
){
    
    companion object
}
