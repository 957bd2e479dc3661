/*
 * Encodes a list of ClassroomMemberSnapshot as a count followed by each member. Every item is
 * delegated to FfiConverterTypeClassroomMemberSnapshot, so the list's layout changes whenever that
 * converter's layout changes.
 */
package quarero

import java.nio.ByteBuffer

/**
 * A 4-byte count, then each item.
 */
public object FfiConverterSequenceTypeClassroomMemberSnapshot : FfiConverterRustBuffer<List<ClassroomMemberSnapshot>> {
    override fun read(buf: ByteBuffer): List<ClassroomMemberSnapshot> {
        // The count is read as a signed int, and then exactly that many items are read from the
        // current position.
        val len = buf.getInt()
        return List<ClassroomMemberSnapshot>(len) {
            FfiConverterTypeClassroomMemberSnapshot.read(buf)
        }
    }

    override fun allocationSize(value: List<ClassroomMemberSnapshot>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeClassroomMemberSnapshot.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ClassroomMemberSnapshot>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeClassroomMemberSnapshot.write(it, buf)
        }
    }
}
