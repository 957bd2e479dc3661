package com.telneria.quarero.adapter.rtc.trtc

/**
 * TRTC 自定义消息的镜像。
 *
 * @param userId 发送者 userId
 * @param cmdId  命令字
 * @param seq    序列号
 * @param data   消息体字节
 */
internal data class TrtcCustomMessage(
    val userId: String,
    val cmdId: Int,
    val seq: Long,
    val data: ByteArray,
)
