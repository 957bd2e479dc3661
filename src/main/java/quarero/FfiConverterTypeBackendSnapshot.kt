/*
 * Converts a BackendSnapshot of classroom state to and from a ByteBuffer as eleven fields in a
 * fixed order, each handled by the converter for its type. read takes the fields in that order and
 * passes them by position to the BackendSnapshot constructor. allocationSize adds up the encoded
 * size of each field, and write puts the fields out in the same order. All three methods must list
 * the fields the same way, because reordering one of them shifts every later field.
 */
package quarero

import java.nio.ByteBuffer

public object FfiConverterTypeBackendSnapshot: FfiConverterRustBuffer<BackendSnapshot> {
    /**
     * Each read moves the buffer position forward, so these calls must run in exactly this order.
     * The order must match write and the constructor's positional parameters.
     */
    override fun read(buf: ByteBuffer): BackendSnapshot {
        return BackendSnapshot(
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeMobileClassPhase.read(buf),
            FfiConverterTypeMobileClassroomLifecycleStatus.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeClassroomMemberSnapshot.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The sum equals the bytes write produces, because it asks the same converters about the same
     * fields.
     */
    override fun allocationSize(value: BackendSnapshot): ULong {
        return (
            FfiConverterOptionalString.allocationSize(value.`classroomId`) +
            FfiConverterTypeMobileClassPhase.allocationSize(value.`classPhase`) +
            FfiConverterTypeMobileClassroomLifecycleStatus.allocationSize(value.`lifecycleStatus`) +
            FfiConverterOptionalString.allocationSize(value.`localUserId`) +
            FfiConverterSequenceString.allocationSize(value.`onStageUserIds`) +
            FfiConverterSequenceString.allocationSize(value.`raisedHandUserIds`) +
            FfiConverterOptionalString.allocationSize(value.`classroomTitle`) +
            FfiConverterBoolean.allocationSize(value.`needLive`) +
            FfiConverterSequenceTypeClassroomMemberSnapshot.allocationSize(value.`members`) +
            FfiConverterUInt.allocationSize(value.`memberCount`) +
            FfiConverterOptionalString.allocationSize(value.`membersNextCursor`)
        )
    }

    override fun write(value: BackendSnapshot, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.`classroomId`, buf)
        FfiConverterTypeMobileClassPhase.write(value.`classPhase`, buf)
        FfiConverterTypeMobileClassroomLifecycleStatus.write(value.`lifecycleStatus`, buf)
        FfiConverterOptionalString.write(value.`localUserId`, buf)
        FfiConverterSequenceString.write(value.`onStageUserIds`, buf)
        FfiConverterSequenceString.write(value.`raisedHandUserIds`, buf)
        FfiConverterOptionalString.write(value.`classroomTitle`, buf)
        FfiConverterBoolean.write(value.`needLive`, buf)
        // Each ClassroomMemberSnapshot element is encoded through the sequence converter.
        // memberCount is written as its own field and is not taken from this list's length here.
        FfiConverterSequenceTypeClassroomMemberSnapshot.write(value.`members`, buf)
        FfiConverterUInt.write(value.`memberCount`, buf)
        FfiConverterOptionalString.write(value.`membersNextCursor`, buf)
    }
}
