/*
 * Turns native error buffers into one Kotlin exception type, whose only variant is Failure,
 * through the ErrorHandler companion.
 */
package quarero

sealed class QuareroException(message: String): Exception(message) {
    // Each variant is a nested class
    class Failure(
        message: kotlin.String
    ) : QuareroException(message)
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<QuareroException> {
        override fun lift(error_buf: RustBuffer.ByValue): QuareroException = FfiConverterTypeQuareroError.lift(error_buf)
    }
}
