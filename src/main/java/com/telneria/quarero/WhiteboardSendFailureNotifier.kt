/*
 * Zero-argument callback that passes one fixed SdkError to each registered error listener on every
 * call.
 */
package com.telneria.quarero

internal class WhiteboardSendFailureNotifier(
    private val sdk: QuareRo,
    private val sdkError: SdkError,
) : () -> Unit {
    override fun invoke() {
        sdk.errorListeners.forEach { it.invoke(sdkError) }
    }
}
