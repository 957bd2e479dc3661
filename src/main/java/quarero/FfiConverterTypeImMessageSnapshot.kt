/*
 * Converts an ImMessageSnapshot to and from a byte buffer as four strings followed by an unsigned
 * long send time, each handled by its own converter. read passes its values to the constructor by
 * position, so the read order, the size sum and the write order must stay identical.
 */
package quarero

import java.nio.ByteBuffer

object FfiConverterTypeImMessageSnapshot: FfiConverterRustBuffer<ImMessageSnapshot> {
    override fun read(buf: ByteBuffer): ImMessageSnapshot {
        return ImMessageSnapshot(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * The size is the sum of the five field sizes, matching the five writes below.
     */
    override fun allocationSize(value: ImMessageSnapshot) = (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`conversationId`) +
            FfiConverterString.allocationSize(value.`senderId`) +
            FfiConverterString.allocationSize(value.`content`) +
            FfiConverterULong.allocationSize(value.`sentAt`)
    )

    override fun write(value: ImMessageSnapshot, buf: ByteBuffer) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterString.write(value.`conversationId`, buf)
        FfiConverterString.write(value.`senderId`, buf)
        FfiConverterString.write(value.`content`, buf)
        FfiConverterULong.write(value.`sentAt`, buf)
    }
}
