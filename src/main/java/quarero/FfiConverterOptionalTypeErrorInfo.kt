/*
 * Encodes an optional ErrorInfo as a presence tag followed by FfiConverterTypeErrorInfo's layout.
 * The three methods must stay in step so that a written value reads back unchanged.
 */
package quarero

import java.nio.ByteBuffer

/**
 * One tag byte, 0 for absent or 1 for present, then the value.
 */
public object FfiConverterOptionalTypeErrorInfo : FfiConverterRustBuffer<ErrorInfo?> {
    override fun read(buf: ByteBuffer): ErrorInfo? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeErrorInfo.read(buf)
    }

    /**
     * A null costs exactly the tag byte; a present value costs one byte more than its own reserved
     * size.
     */
    override fun allocationSize(value: ErrorInfo?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeErrorInfo.allocationSize(value)
        }
    }

    override fun write(value: ErrorInfo?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeErrorInfo.write(value, buf)
        }
    }
}
