/*
 * Encodes ErrorInfo as its ErrorCode, a fixed 4-byte Int, followed by the message string.
 * allocationSize therefore adds 4 to the string's size, and read and write both keep the code
 * before the message.
 */
package quarero

import java.nio.ByteBuffer

public object FfiConverterTypeErrorInfo: FfiConverterRustBuffer<ErrorInfo> {
    override fun read(buf: ByteBuffer): ErrorInfo {
        return ErrorInfo(
            FfiConverterTypeErrorCode.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ErrorInfo): ULong {
        return (
            FfiConverterTypeErrorCode.allocationSize(value.`code`) +
            FfiConverterString.allocationSize(value.`message`)
        )
    }

    override fun write(value: ErrorInfo, buf: ByteBuffer) {
        FfiConverterTypeErrorCode.write(value.`code`, buf)
        FfiConverterString.write(value.`message`, buf)
    }
}
