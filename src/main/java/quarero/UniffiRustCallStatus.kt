package quarero

import com.sun.jna.Structure

/**
 * Filled by every native call: code 0 is success, 1 an expected error carried in error_buf, 2 a
 * panic.
 */
@Structure.FieldOrder("code", "error_buf")
internal class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    /**
     * Meaningful only for an error code. Its default is an empty RustBuffer struct.
     */
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS

    fun isError(): Boolean = code == UNIFFI_CALL_ERROR

    fun isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR
}
