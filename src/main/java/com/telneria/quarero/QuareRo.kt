package com.telneria.quarero

import com.telneria.quarero.adapter.rtc.trtc.TrtcAdapterError
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's one public entry.
 */
class QuareRo {
    /** Called with every error the SDK reports outside a call's own result. */
    val errorListeners: MutableList<(SdkError) -> Unit> = CopyOnWriteArrayList()

    internal fun emitRtcError(error: TrtcAdapterError) {
        val sdkError = SdkError(SdkErrorCode.RTC_PROVIDER_ERROR, error.message)
        errorListeners.forEach { it.invoke(sdkError) }
    }
}
