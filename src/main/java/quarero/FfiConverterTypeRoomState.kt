/*
 * Serializes RoomState field by field into a RustBuffer, delegating each field to its own
 * converter. read, allocationSize and write all visit phase, roomId, userId, the two mute flags
 * and remoteVideoUserIds in the same order; that order is the wire layout.
 */
package quarero

import java.nio.ByteBuffer

public object FfiConverterTypeRoomState: FfiConverterRustBuffer<RoomState> {
    override fun read(buf: ByteBuffer): RoomState {
        // The arguments are read in constructor order, which must match the order write uses, or
        // later fields would decode from the wrong bytes.
        return RoomState(
            FfiConverterTypeRoomPhase.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: RoomState): ULong {
        // Example: a roomId of "r1" contributes 1 + 4 + 6 = 11 bytes and a null userId contributes
        // 1; the other fields add whatever their converters reserve.
        return (
            FfiConverterTypeRoomPhase.allocationSize(value.`phase`) +
            FfiConverterOptionalString.allocationSize(value.`roomId`) +
            FfiConverterOptionalString.allocationSize(value.`userId`) +
            FfiConverterBoolean.allocationSize(value.`localAudioMuted`) +
            FfiConverterBoolean.allocationSize(value.`localVideoMuted`) +
            FfiConverterSequenceString.allocationSize(value.`remoteVideoUserIds`)
        )
    }

    override fun write(value: RoomState, buf: ByteBuffer) {
        // Changing this order without changing read in the same way would shift every field that
        // follows.
        FfiConverterTypeRoomPhase.write(value.`phase`, buf)
        FfiConverterOptionalString.write(value.`roomId`, buf)
        FfiConverterOptionalString.write(value.`userId`, buf)
        FfiConverterBoolean.write(value.`localAudioMuted`, buf)
        FfiConverterBoolean.write(value.`localVideoMuted`, buf)
        FfiConverterSequenceString.write(value.`remoteVideoUserIds`, buf)
    }
}
