/*
 * Encodes an optional MobileClassPhase as a presence tag followed by
 * FfiConverterTypeMobileClassPhase's layout. read consumes exactly what write emits, so the buffer
 * position stays aligned for the next field.
 */
package quarero

import java.nio.ByteBuffer

/**
 * One tag byte, 0 for absent or 1 for present, then the value.
 */
public object FfiConverterOptionalTypeMobileClassPhase : FfiConverterRustBuffer<MobileClassPhase?> {
    override fun read(buf: ByteBuffer): MobileClassPhase? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeMobileClassPhase.read(buf)
    }

    /**
     * Example: null reserves 1 byte; a present phase reserves 1 plus whatever the phase converter
     * reserves.
     */
    override fun allocationSize(value: MobileClassPhase?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeMobileClassPhase.allocationSize(value)
        }
    }

    override fun write(value: MobileClassPhase?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeMobileClassPhase.write(value, buf)
        }
    }
}
