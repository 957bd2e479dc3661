/*
 * Enumerates four phases, declared in the order IDLE, ENTERED, IN_CLASS, ENDED.
 */
package com.telneria.quarero

enum class ClassPhase {
    IDLE,
    ENTERED,
    IN_CLASS,
    ENDED
}
