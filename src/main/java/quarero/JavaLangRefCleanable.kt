/*
 * Wraps a JDK Cleaner.Cleanable; clean forwards to it, so the task runs at most once.
 */
package quarero

@Suppress("NO_ACTUAL_FOR_EXPECT")
internal class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
