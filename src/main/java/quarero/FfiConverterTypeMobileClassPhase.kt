/*
 * Converts MobileClassPhase to and from a four-byte integer. write uses the ordinal, so reordering
 * the constants changes their integers.
 */
package quarero

import java.nio.ByteBuffer

object FfiConverterTypeMobileClassPhase : FfiConverterRustBuffer<MobileClassPhase> {
    // Variants are encoded as 1-based indices.
    override fun read(buf: ByteBuffer): MobileClassPhase =
        try {
            MobileClassPhase.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            // A value of 0, or one above the constant count, indexes out of range and ends up
            // here.
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: MobileClassPhase) = 4UL

    override fun write(value: MobileClassPhase, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
