/*
 * Mutable record of one member: the user id is required, and every other field is an optional
 * plain string.
 */
package quarero

data class ClassroomMemberSnapshot (
    var userId: kotlin.String, 
    var role: kotlin.String?, 
    var stageStatus: kotlin.String?, 
    var joinedAt: kotlin.String?, 
    var displayName: kotlin.String?, 
    var avatarUrl: kotlin.String?, 
    var microphoneStatus: kotlin.String?, 
    var cameraStatus: kotlin.String?
){
    
    companion object
}
