/*
 * Encodes QuareroException with a 4-byte Int tag, where 1 is the only tag and stands for Failure.
 * read builds a Failure from the string that follows the tag and throws RuntimeException for any
 * other tag.
 */
package quarero

import java.nio.ByteBuffer

public object FfiConverterTypeQuareroError : FfiConverterRustBuffer<QuareroException> {
    override fun read(buf: ByteBuffer): QuareroException {
        
            return when(buf.getInt()) {
            1 -> QuareroException.Failure(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: QuareroException): ULong {
        // Counts only the 4-byte tag, which is the amount write puts into the buffer.
        return 4UL
    }

    override fun write(value: QuareroException, buf: ByteBuffer) {
        when(value) {
            is QuareroException.Failure -> {
                // Tag 1 is the value read maps back to Failure.
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
