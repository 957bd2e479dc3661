/*
 * Single-method interface for releasing resources, plus a helper that destroys a mix of arguments:
 * each Disposable directly, and the Disposable elements or map values of collections.
 */
package quarero

public fun interface Disposable {
    fun destroy();

    companion object {
        /**
         * Nulls and non-Disposable items are skipped silently, and nested collections inside
         * collections are not walked.
         */
        fun destroy(vararg args: Any?) {
            for (arg in args) {
                when (arg) {
                    is Disposable -> {
                        arg.destroy()
                    }
                    is ArrayList<*> -> {
                        for (i in 0 until arg.size) {
                            (arg[i] as? Disposable)?.destroy()
                        }
                    }
                    is Map<*, *> -> {
                        // Only map values are destroyed; keys are left untouched.
                        for (value in arg.values) {
                            (value as? Disposable)?.destroy()
                        }
                    }
                    is Iterable<*> -> {
                        for (sub in arg) {
                            (sub as? Disposable)?.destroy()
                        }
                    }
                }
            }
        }
    }
}
