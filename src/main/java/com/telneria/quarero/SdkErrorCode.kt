/*
 * Lists the public error kinds, each pairing a stable numeric code with an English fallback
 * message. SdkError copies value into its code field and uses defaultMessage whenever the supplied
 * message is blank. toSdkError picks an entry by matching the Core error name.
 */
package com.telneria.quarero

/**
 * 错误码（稳定数字区间）：
 * - 10xxx API 误用
 * - 20xxx 外部后端契约
 * - 3x–7x 各能力域提供方故障
 * - 80xxx 提供方契约 / 能力
 * - 90xxx 内部错误
 */
enum class SdkErrorCode(
    val value: Int,
    val defaultMessage: String,
) {
    NOT_INITIALIZED(10001, "SDK not initialized"),
    ALREADY_INITIALIZED(10002, "SDK already initialized"),
    INVALID_ARGUMENT(10003, "Invalid argument"),
    INVALID_STATE(10004, "Invalid state transition"),
    CLASSROOM_NOT_FOUND(20001, "Classroom not found"),
    PERMISSION_DENIED(20002, "Permission denied"),
    NETWORK_ERROR(20003, "Backend or network failure"),
    CONTRACT_MISMATCH(20004, "Backend response is missing required fields"),
    JOIN_ABORTED(20005, "Classroom join was aborted"),
    CLASSROOM_NOT_STARTED(20006, "Classroom has not started"),
    CLASSROOM_ENDED(20007, "Classroom has ended"),
    CLASSROOM_EXPIRED(20008, "Classroom has expired"),
    IM_PROVIDER_ERROR(30001, "IM provider failure"),
    WHITEBOARD_PROVIDER_ERROR(40001, "Whiteboard provider failure"),
    RTC_PROVIDER_ERROR(50001, "RTC provider failure"),
    LIVE_PROVIDER_ERROR(60001, "Live provider failure"),
    UI_RESOURCE_ERROR(70001, "UI resource failure"),
    PROVIDER_NOT_REGISTERED(80001, "Provider not registered"),
    PROVIDER_ERROR(80002, "Provider failure"),
    NOT_IMPLEMENTED(80003, "Feature not implemented"),
    /**
     * INTERNAL is the catch-all that toSdkError returns for any Core error name it does not match,
     * including an empty one.
     */
    INTERNAL(90001, "Internal error"),
}
