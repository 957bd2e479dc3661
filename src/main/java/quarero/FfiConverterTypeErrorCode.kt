/*
 * Encodes ErrorCode as a 4-byte Int equal to the constant's ordinal plus one, so the first
 * constant is written as 1.
 */
package quarero

import java.nio.ByteBuffer

public object FfiConverterTypeErrorCode: FfiConverterRustBuffer<ErrorCode> {
    override fun read(buf: ByteBuffer) = try {
        // An incoming 0 gives index -1, and a value above the constant count runs past the array.
        // Both cases land in the catch below.
        ErrorCode.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ErrorCode) = 4UL

    override fun write(value: ErrorCode, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
