package quarero

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes owned by the JVM and lent to the native side for the length of one call.
 */
@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    /**
     * The FieldOrder annotation fixes the layout, so len must stay before data.
     */
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
