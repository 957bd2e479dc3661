/*
 * Three classroom timer modes whose declaration order fixes their ordinals at zero to two.
 */
package quarero

enum class MobileClassroomTimerMode {
    HIDDEN,
    COUNTDOWN,
    ELAPSED;

    companion object
}
