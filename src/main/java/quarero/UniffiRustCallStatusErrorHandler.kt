package quarero

/**
 * Turns the error buffer of a failed call into the exception its caller declares.
 */
interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * Called with the buffer from a status whose code is 1.
     */
    fun lift(error_buf: RustBuffer.ByValue): E
}
