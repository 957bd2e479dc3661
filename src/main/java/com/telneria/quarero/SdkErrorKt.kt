/*
 * Converts a Core QuareroException into the public SdkError by splitting its message at the first
 * colon. The trimmed text before the colon picks an SdkErrorCode by exact name, and the trimmed
 * text after it becomes the message; unmatched names map to INTERNAL.
 */
@file:JvmName("SdkErrorKt")

package com.telneria.quarero

import quarero.QuareroException

/** 核心错误标记的前缀分隔符，用于解析 `Kind: detail`。 */
private const val CORE_ERROR_SEPARATOR = ':'

/** 将 Core 的 [QuareroException] 映射为公共 [SdkError]。 */
internal fun QuareroException.toSdkError(): SdkError {
    // A null message becomes empty, so no name matches, the code is INTERNAL and SdkError falls
    // back to "Internal error".
    val raw = message?.trim().orEmpty()
    val name = raw.substringBefore(CORE_ERROR_SEPARATOR).trim()
    // Without a colon the detail is the whole message, e.g. "boom" gives INTERNAL with the message
    // "boom".
    val detail = raw.substringAfter(CORE_ERROR_SEPARATOR, raw).trim()
    val code = when (name) {
        "NotInitialized" -> SdkErrorCode.NOT_INITIALIZED
        "AlreadyInitialized" -> SdkErrorCode.ALREADY_INITIALIZED
        "InvalidArgument" -> SdkErrorCode.INVALID_ARGUMENT
        "InvalidState" -> SdkErrorCode.INVALID_STATE
        "RoomNotFound" -> SdkErrorCode.CLASSROOM_NOT_FOUND
        "PermissionDenied" -> SdkErrorCode.PERMISSION_DENIED
        "NetworkError" -> SdkErrorCode.NETWORK_ERROR
        "ContractMismatch" -> SdkErrorCode.CONTRACT_MISMATCH
        "JoinAborted" -> SdkErrorCode.JOIN_ABORTED
        "ClassroomNotStarted" -> SdkErrorCode.CLASSROOM_NOT_STARTED
        "ClassroomEnded" -> SdkErrorCode.CLASSROOM_ENDED
        "ClassroomExpired" -> SdkErrorCode.CLASSROOM_EXPIRED
        "ImProviderError" -> SdkErrorCode.IM_PROVIDER_ERROR
        "WhiteboardProviderError" -> SdkErrorCode.WHITEBOARD_PROVIDER_ERROR
        "RtcProviderError" -> SdkErrorCode.RTC_PROVIDER_ERROR
        "LiveProviderError" -> SdkErrorCode.LIVE_PROVIDER_ERROR
        "UiResourceError" -> SdkErrorCode.UI_RESOURCE_ERROR
        "ProviderNotRegistered" -> SdkErrorCode.PROVIDER_NOT_REGISTERED
        "ProviderError" -> SdkErrorCode.PROVIDER_ERROR
        "NotImplemented" -> SdkErrorCode.NOT_IMPLEMENTED
        else -> SdkErrorCode.INTERNAL
    }
    // A bare kind such as "InvalidState:" leaves a blank detail, so the raw text is kept instead.
    return SdkError(code, detail.ifBlank { raw })
}
