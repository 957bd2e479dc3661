/*
 * Converts an Event to and from a byte buffer one field at a time, handing each field to its own
 * converter. The order is the kind, then room id, muted flag, error, title, class phase and
 * payload JSON. The buffer carries no field names, so read, allocationSize and write must list the
 * fields in the same order, or every later field shifts.
 */
package quarero

import java.nio.ByteBuffer

object FfiConverterTypeEvent: FfiConverterRustBuffer<Event> {
    override fun read(buf: ByteBuffer): Event {
        return Event(
            FfiConverterTypeQuareroEventKind.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalBoolean.read(buf),
            FfiConverterOptionalTypeErrorInfo.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalTypeMobileClassPhase.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The byte count is the sum of each field's own size. A field added to write but not here
     * leaves the buffer sized wrong.
     */
    override fun allocationSize(value: Event) = (
            FfiConverterTypeQuareroEventKind.allocationSize(value.`kind`) +
            FfiConverterOptionalString.allocationSize(value.`roomId`) +
            FfiConverterOptionalBoolean.allocationSize(value.`muted`) +
            FfiConverterOptionalTypeErrorInfo.allocationSize(value.`error`) +
            FfiConverterOptionalString.allocationSize(value.`title`) +
            FfiConverterOptionalTypeMobileClassPhase.allocationSize(value.`classPhase`) +
            FfiConverterOptionalString.allocationSize(value.`payloadJson`)
    )

    override fun write(value: Event, buf: ByteBuffer) {
        FfiConverterTypeQuareroEventKind.write(value.`kind`, buf)
        FfiConverterOptionalString.write(value.`roomId`, buf)
        FfiConverterOptionalBoolean.write(value.`muted`, buf)
        FfiConverterOptionalTypeErrorInfo.write(value.`error`, buf)
        FfiConverterOptionalString.write(value.`title`, buf)
        FfiConverterOptionalTypeMobileClassPhase.write(value.`classPhase`, buf)
        FfiConverterOptionalString.write(value.`payloadJson`, buf)
    }
}
