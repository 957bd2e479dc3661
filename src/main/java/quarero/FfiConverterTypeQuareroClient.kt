/*
 * Passes a QuareroClient across the boundary as a native pointer. lower hands over the pointer
 * from uniffiClonePointer, lift wraps a pointer in a new QuareroClient, and read and write move
 * that pointer through the buffer as a raw Long.
 */
package quarero

import com.sun.jna.Pointer

import java.nio.ByteBuffer

public object FfiConverterTypeQuareroClient: FfiConverter<QuareroClient, Pointer> {
    override fun lower(value: QuareroClient): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): QuareroClient = QuareroClient(value)

    override fun read(buf: ByteBuffer): QuareroClient {
        // Pointers are always read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Matches the single Long that write puts and read takes.
     */
    override fun allocationSize(value: QuareroClient): ULong = 8UL

    override fun write(value: QuareroClient, buf: ByteBuffer) {
        // Pointers are always written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
