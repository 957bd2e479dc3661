/*
 * Maps QuareroEventKind to a 4-byte Int equal to its ordinal plus one. read undoes the shift and
 * rejects values outside the enum's constants.
 */
package quarero

import java.nio.ByteBuffer

public object FfiConverterTypeQuareroEventKind: FfiConverterRustBuffer<QuareroEventKind> {
    override fun read(buf: ByteBuffer) = try {
        // For example, an incoming 3 selects index 2, the third constant, while 0 or an overly
        // large value raises the exception caught below.
        QuareroEventKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: QuareroEventKind) = 4UL

    override fun write(value: QuareroEventKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
