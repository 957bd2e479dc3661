/*
 * Encodes a list of Event as a count followed by each event in FfiConverterTypeEvent's layout, in
 * list order.
 */
package quarero

import java.nio.ByteBuffer

/**
 * A 4-byte count, then each item.
 */
public object FfiConverterSequenceTypeEvent : FfiConverterRustBuffer<List<Event>> {
    override fun read(buf: ByteBuffer): List<Event> {
        val len = buf.getInt()
        return List<Event>(len) {
            FfiConverterTypeEvent.read(buf)
        }
    }

    override fun allocationSize(value: List<Event>): ULong {
        val sizeForLength = 4UL
        // The total is 4 bytes for the count plus the sum of each event's reserved size; an empty
        // list reserves 4.
        val sizeForItems = value.map { FfiConverterTypeEvent.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Event>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeEvent.write(it, buf)
        }
    }
}
