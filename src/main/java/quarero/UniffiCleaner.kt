package quarero

/**
 * Runs a clean-up task once its object is unreachable, or earlier through Cleanable.clean.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    /**
     * The task must not hold a reference to value, or value never becomes unreachable.
     */
    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}
