/*
 * Wraps an SdkErrorCode as an exception whose message falls back to the code's default text when
 * blank.
 */
package com.telneria.quarero

/** 公共异常。[kind] 是 [SdkErrorCode] 枚举值，[code] 是其数字。 */
class SdkError(
    val kind: SdkErrorCode,
    message: String,
) : Exception(if (message.isBlank()) kind.defaultMessage else message) {
    val code: Int = kind.value
    override val message: String = super.message ?: kind.defaultMessage
}
