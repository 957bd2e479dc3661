/*
 * Unchecked Kotlin exception that carries only a message string and no cause.
 */
package quarero

public class InternalException(message: String) : kotlin.Exception(message)
