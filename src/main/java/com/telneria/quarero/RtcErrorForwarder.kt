package com.telneria.quarero

import com.telneria.quarero.adapter.rtc.trtc.TrtcAdapterError

/**
 * Adapts QuareRo.emitRtcError into a function the RTC adapter can call per error.
 */
internal class RtcErrorForwarder(private val sdk: QuareRo) : (TrtcAdapterError) -> Unit {
    override fun invoke(error: TrtcAdapterError) {
        sdk.emitRtcError(error)
    }
}
