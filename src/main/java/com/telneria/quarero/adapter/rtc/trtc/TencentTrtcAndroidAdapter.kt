package com.telneria.quarero.adapter.rtc.trtc

import android.content.Context

/**
 * Command ids for TRTC custom messages; whiteboard and control traffic use separate channels.
 */
internal const val TRTC_WHITEBOARD_CMD_ID = 1

internal const val TRTC_CONTROL_CMD_ID = 2

/**
 * Size cap in bytes for one custom message payload.
 */
internal const val TRTC_MAX_CUSTOM_MESSAGE_BYTES = 1000

/** Creates a TRTC Android adapter with the given options. */
internal fun createTencentTrtcAndroidAdapter(
    context: Context,
    options: TencentTrtcAndroidAdapterOptions = TencentTrtcAndroidAdapterOptions(),
): TencentTrtcAndroidAdapter = TencentTrtcAndroidAdapter(context, options)
