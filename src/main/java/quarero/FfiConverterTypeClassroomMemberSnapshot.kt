/*
 * Converts a ClassroomMemberSnapshot to and from a ByteBuffer as eight fields: a userId string
 * followed by seven optional strings. read, allocationSize and write visit the fields in the same
 * order, so a value written here reads back field for field.
 */
package quarero

import java.nio.ByteBuffer

public object FfiConverterTypeClassroomMemberSnapshot: FfiConverterRustBuffer<ClassroomMemberSnapshot> {
    override fun read(buf: ByteBuffer): ClassroomMemberSnapshot {
        // userId goes through the plain string converter and the other seven fields use the
        // optional one. Swapping the kind of converter at any position would make every later
        // field misparse.
        return ClassroomMemberSnapshot(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: ClassroomMemberSnapshot): ULong {
        return (
            FfiConverterString.allocationSize(value.`userId`) +
            FfiConverterOptionalString.allocationSize(value.`role`) +
            FfiConverterOptionalString.allocationSize(value.`stageStatus`) +
            FfiConverterOptionalString.allocationSize(value.`joinedAt`) +
            FfiConverterOptionalString.allocationSize(value.`displayName`) +
            FfiConverterOptionalString.allocationSize(value.`avatarUrl`) +
            FfiConverterOptionalString.allocationSize(value.`microphoneStatus`) +
            FfiConverterOptionalString.allocationSize(value.`cameraStatus`)
        )
    }

    /**
     * Writes in the order read consumes, and allocationSize counts the same converters, so the
     * buffer size and the contents agree.
     */
    override fun write(value: ClassroomMemberSnapshot, buf: ByteBuffer) {
        FfiConverterString.write(value.`userId`, buf)
        FfiConverterOptionalString.write(value.`role`, buf)
        FfiConverterOptionalString.write(value.`stageStatus`, buf)
        FfiConverterOptionalString.write(value.`joinedAt`, buf)
        FfiConverterOptionalString.write(value.`displayName`, buf)
        FfiConverterOptionalString.write(value.`avatarUrl`, buf)
        FfiConverterOptionalString.write(value.`microphoneStatus`, buf)
        FfiConverterOptionalString.write(value.`cameraStatus`, buf)
    }
}
