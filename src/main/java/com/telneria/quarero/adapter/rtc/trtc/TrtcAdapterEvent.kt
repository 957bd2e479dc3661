/*
 * Internal events a TRTC adapter can report: entering or leaving a class, remote users joining or
 * leaving, remote audio or video availability, and connection loss; being sealed lets a when over
 * them be exhaustive.
 */
package com.telneria.quarero.adapter.rtc.trtc

/**
 * TRTC 适配器事件。**不对 App 公开**。
 */
internal sealed interface TrtcAdapterEvent {
    data class Entered(val classId: String, val userId: String, val elapsedMs: Long) : TrtcAdapterEvent
    /**
     * classId is nullable, so an exit can be reported without a known class.
     */
    data class Exited(val classId: String?, val reason: Int) : TrtcAdapterEvent
    data class RemoteUserEntered(val userId: String) : TrtcAdapterEvent
    data class RemoteUserLeft(val userId: String, val reason: Int) : TrtcAdapterEvent
    data class RemoteAudioAvailable(val userId: String, val available: Boolean) : TrtcAdapterEvent
    /**
     * streamType is 0 unless the creator passes another value.
     */
    data class RemoteVideoAvailable(
        val userId: String, val available: Boolean, val streamType: Int = 0
    ) : TrtcAdapterEvent

    data class ConnectionLost(val recoverable: Boolean) : TrtcAdapterEvent
}
