/*
 * Adapts a JNA cleaner handle to UniffiCleaner.Cleanable by forwarding clean().
 */
package quarero

import com.sun.jna.internal.Cleaner

internal class UniffiJnaCleanable(
    private val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
