/*
 * Converts MobileClassroomTimerMode to and from a four-byte integer.
 */
package quarero

import java.nio.ByteBuffer

object FfiConverterTypeMobileClassroomTimerMode : FfiConverterRustBuffer<MobileClassroomTimerMode> {
    // Variants are encoded as 1-based indices.
    override fun read(buf: ByteBuffer): MobileClassroomTimerMode =
        try {
            // For example, reading 2 selects the second declared constant. A buffer with fewer
            // than four bytes left raises BufferUnderflowException, which this catch does not
            // handle.
            MobileClassroomTimerMode.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: MobileClassroomTimerMode) = 4UL

    override fun write(value: MobileClassroomTimerMode, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
