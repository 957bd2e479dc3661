/*
 * Pairs a timer mode with an optional unsigned seconds count.
 */
package quarero

data class ClassroomTimerSnapshot (
    var mode: MobileClassroomTimerMode, 
    var seconds: kotlin.ULong?
){
    
    companion object
}
