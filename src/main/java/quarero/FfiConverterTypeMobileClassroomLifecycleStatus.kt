/*
 * Converts MobileClassroomLifecycleStatus to and from a four-byte integer taken from the
 * constant's position in the enum.
 */
package quarero

import java.nio.ByteBuffer

object FfiConverterTypeMobileClassroomLifecycleStatus : FfiConverterRustBuffer<MobileClassroomLifecycleStatus> {
    // Variants are encoded as 1-based indices.
    override fun read(buf: ByteBuffer): MobileClassroomLifecycleStatus =
        try {
            // For example, the first constant is written as 1, and a read of 1 maps back to index
            // 0.
            MobileClassroomLifecycleStatus.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    /**
     * The size is fixed at four bytes, matching the single putInt in write.
     */
    override fun allocationSize(value: MobileClassroomLifecycleStatus) = 4UL

    override fun write(value: MobileClassroomLifecycleStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
