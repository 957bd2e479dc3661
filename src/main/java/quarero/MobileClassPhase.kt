/*
 * Four class phases declared in the order IDLE, ENTERED, IN_CLASS, ENDED, which fixes their
 * ordinals.
 */
package quarero

enum class MobileClassPhase {
    IDLE,
    ENTERED,
    IN_CLASS,
    ENDED;

    companion object
}
