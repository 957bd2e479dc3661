/*
 * Encodes a list of ImMessageSnapshot as a count followed by each message, one after another,
 * through FfiConverterTypeImMessageSnapshot.
 */
package quarero

import java.nio.ByteBuffer

/**
 * A 4-byte count, then each item.
 */
public object FfiConverterSequenceTypeImMessageSnapshot : FfiConverterRustBuffer<List<ImMessageSnapshot>> {
    override fun read(buf: ByteBuffer): List<ImMessageSnapshot> {
        val len = buf.getInt()
        return List<ImMessageSnapshot>(len) {
            // Each item read advances buf, so the messages must have been written in the same
            // order and with nothing between them.
            FfiConverterTypeImMessageSnapshot.read(buf)
        }
    }

    override fun allocationSize(value: List<ImMessageSnapshot>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeImMessageSnapshot.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ImMessageSnapshot>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeImMessageSnapshot.write(it, buf)
        }
    }
}
