/*
 * Registers cleanup tasks on a per-instance JDK Cleaner, which runs each task once after its value
 * becomes unreachable.
 */
package quarero

@Suppress("NO_ACTUAL_FOR_EXPECT")
internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
