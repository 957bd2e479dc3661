/*
 * Encodes a ClassroomTimerSnapshot as its timer mode followed by an optional unsigned seconds
 * value. read, allocationSize and write all keep this two-field order.
 */
package quarero

import java.nio.ByteBuffer

public object FfiConverterTypeClassroomTimerSnapshot: FfiConverterRustBuffer<ClassroomTimerSnapshot> {
    override fun read(buf: ByteBuffer): ClassroomTimerSnapshot {
        // mode is decoded first because the buffer position must pass it before seconds can be
        // read.
        return ClassroomTimerSnapshot(
            FfiConverterTypeMobileClassroomTimerMode.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    override fun allocationSize(value: ClassroomTimerSnapshot): ULong {
        return (
            FfiConverterTypeMobileClassroomTimerMode.allocationSize(value.`mode`) +
            FfiConverterOptionalULong.allocationSize(value.`seconds`)
        )
    }

    override fun write(value: ClassroomTimerSnapshot, buf: ByteBuffer) {
        FfiConverterTypeMobileClassroomTimerMode.write(value.`mode`, buf)
        FfiConverterOptionalULong.write(value.`seconds`, buf)
    }
}
