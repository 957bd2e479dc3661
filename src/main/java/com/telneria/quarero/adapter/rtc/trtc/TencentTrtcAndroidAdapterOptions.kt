/*
 * Holds the three callbacks the adapter invokes; each defaults to doing nothing.
 */
package com.telneria.quarero.adapter.rtc.trtc

internal data class TencentTrtcAndroidAdapterOptions(
    val onEvent: (TrtcAdapterEvent) -> Unit = {},
    val onCustomMessage: (TrtcCustomMessage) -> Unit = {},
    val onError: (TrtcAdapterError) -> Unit = {},
)
