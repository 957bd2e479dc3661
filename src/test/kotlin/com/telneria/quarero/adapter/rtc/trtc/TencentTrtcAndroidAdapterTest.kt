/*
 * Drives the TRTC adapter against the stub TRTCCloud singleton, which records room, audio, device
 * and message state and posts its listener callbacks to the main looper. Robolectric holds that
 * looper, so idle() must run after each call whose result arrives by callback, or the event lists
 * stay unchanged. Events, errors and received messages are collected through the adapter's
 * options.
 */
package com.telneria.quarero.adapter.rtc.trtc

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.trtc.TRTCCloud
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class TencentTrtcAndroidAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is the same shared instance the adapter drives, read here to check what reached the
     * engine.
     */
    private val trtc = TRTCCloud.sharedInstance(context)
    private val events = CopyOnWriteArrayList<TrtcAdapterEvent>()
    private val errors = CopyOnWriteArrayList<TrtcAdapterError>()
    private val messages = CopyOnWriteArrayList<TrtcCustomMessage>()
    private val adapter = createTencentTrtcAndroidAdapter(context, TencentTrtcAndroidAdapterOptions({ events += it }, { messages += it }, { errors += it }))

    @After
    fun destroy() = adapter.destroy()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The padded " 1400 " is trimmed and parsed to the int 1400, as the first test asserts.
     */
    private fun enter(sdkAppId: String = " 1400 ", room: String = "room-1") {
        adapter.enterRoom(TrtcEnterParams(sdkAppId, "u1", "sig", room))
        idle()
    }

    @Test
    fun entersAndExits() {
        enter()
        assertTrue(events.last() is TrtcAdapterEvent.Entered)
        assertEquals("room-1" to 1400, trtc.enteredRoom!!.strRoomId to trtc.enteredRoom!!.sdkAppId)
        adapter.exitRoom()
        idle()
        assertEquals(TrtcAdapterEvent.Exited("room-1", 0), events.last())
        enter()
        // Entering room-2 while still in room-1 first exits room-1, so Exited comes just before
        // the new Entered.
        enter(room = "room-2")
        assertEquals(TrtcAdapterEvent.Exited("room-1", 0), events[events.size - 2])
        assertEquals("room-2", (events.last() as TrtcAdapterEvent.Entered).classId)
        adapter.exitRoom()
        idle()
        assertEquals(TrtcAdapterEvent.Exited("room-2", 0), events.last())
    }

    @Test
    fun failedEnterIsReported() {
        // Bad input is rejected with a thrown exception before the engine is called.
        assertEquals("invalid sdkAppId: x", runCatching { adapter.enterRoom(TrtcEnterParams("x", "u1", "sig", "r")) }.exceptionOrNull()!!.message)
        assertEquals("userSig is required", runCatching { adapter.enterRoom(TrtcEnterParams("1", "u1", " ", "r")) }.exceptionOrNull()!!.message)
        // "0" parses, but the stub refuses a sdkAppId that is not above 0 and answers -3316, which
        // the adapter reports as an error with no Entered event.
        enter("0")
        assertEquals(TrtcAdapterError(TRTCCloud.ERR_ENTER_ROOM_PARAM.toInt(), "TRTC enterRoom failed"), errors.single())
        assertFalse(events.any { it is TrtcAdapterEvent.Entered })
    }

    @Test
    fun customMessagesKeepSizeAndFlagRulesAndUnsignedSeq() {
        assertEquals("TRTC room is not entered", runCatching { adapter.sendCustomMessage(byteArrayOf(1)) }.exceptionOrNull()!!.message)
        enter()
        // Exactly TRTC_MAX_CUSTOM_MESSAGE_BYTES is allowed; 0 bytes or one byte more throw
        // IllegalArgumentException, as does reliable without ordered.
        assertTrue(adapter.sendCustomMessage(ByteArray(TRTC_MAX_CUSTOM_MESSAGE_BYTES), TRTC_CONTROL_CMD_ID))
        assertEquals(TRTC_CONTROL_CMD_ID, trtc.sentCustomMessages.last().cmdId)
        for (size in listOf(0, TRTC_MAX_CUSTOM_MESSAGE_BYTES + 1)) {
            assertTrue(runCatching { adapter.sendCustomMessage(ByteArray(size)) }.exceptionOrNull() is IllegalArgumentException)
        }
        assertTrue(runCatching { adapter.sendCustomMessage(byteArrayOf(1), reliable = true, ordered = false) }.exceptionOrNull() is IllegalArgumentException)
        // Seq -1 is read as unsigned, 2^32 - 1 = 4294967295, and a message from a blank user id is
        // dropped, so only one arrives.
        trtc.fire { it.onRecvCustomCmdMsg("u2", 1, -1, "x".toByteArray()) }
        trtc.fire { it.onRecvCustomCmdMsg(" ", 1, 2, "y".toByteArray()) }
        idle()
        assertEquals(listOf(4294967295L), messages.map { it.seq })
    }

    @Test
    fun devicesAndPreferences() {
        val devices = adapter.listMediaDevices()
        assertEquals(listOf("front", "back"), devices.cameras.map { it.deviceId })
        assertTrue(devices.microphones.isNotEmpty())
        adapter.setPreferredDevices(TrtcDeviceSelection(cameraId = "back", speakerId = "earpiece"))
        // A later call that names only the microphone keeps the back camera and earpiece chosen
        // before.
        adapter.setPreferredDevices(TrtcDeviceSelection(microphoneId = "default"))
        assertFalse(trtc.deviceManager.isFrontCamera)
        assertEquals(TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece, trtc.deviceManager.audioRoute)
        adapter.startLocalAudioPreview()
        // Preview starts local audio and asks for volume reports every 200 ms.
        assertEquals(true to 200, trtc.localAudioStarted to trtc.volumeIntervalMs)
        val levels = CopyOnWriteArrayList<Int>()
        adapter.setLocalAudioLevelListener { levels += it }
        adapter.stopLocalAudioPreview()
        adapter.stopLocalAudioPreview()
        // Stopping reports one level of 0; the second stop adds nothing.
        assertEquals(listOf(0), levels)
        assertFalse(trtc.localAudioStarted)
        val audio = context.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        adapter.setPreferredDevices(TrtcDeviceSelection(microphoneId = adapter.listMediaDevices().microphones.single().deviceId))
        // With a wired headset as the only input, picking it leaves AudioManager's communication
        // device unset.
        assertNull(audio.communicationDevice)
    }
}
