/*
 * Converts RoomPhase to and from a four-byte integer, writing the constant's ordinal plus one.
 */
package quarero

import java.nio.ByteBuffer

object FfiConverterTypeRoomPhase : FfiConverterRustBuffer<RoomPhase> {
    // Variants are encoded as 1-based indices.
    override fun read(buf: ByteBuffer): RoomPhase =
        try {
            RoomPhase.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: RoomPhase) = 4UL

    override fun write(value: RoomPhase, buf: ByteBuffer) {
        // The read side subtracts the same one, so both sides must change together.
        buf.putInt(value.ordinal + 1)
    }
}
