package com.bradania.submit.desktop.store

/**
 * The desktop secret sealer seam used by [SealedKeyValueStore].
 */
interface SealedSecrets {
    /** The value, or null when absent. */
    fun string(name: String): String?

    /** Write a value. */
    fun write(name: String, value: String)

    /** Remove a value. */
    fun delete(name: String)

    /**
     * Each method forwards straight to its lambda, and exceptions pass through.
     */
    companion object {
        /** Lambda-based factory. */
        fun of(
            read: (String) -> String?,
            write: (String, String) -> Unit,
            delete: (String) -> Unit,
        ): SealedSecrets = object : SealedSecrets {
            override fun string(name: String): String? = read(name)
            // The explicit invoke targets the write parameter, not this same-named override;
            // delete below does the same.
            override fun write(name: String, value: String) = write.invoke(name, value)
            override fun delete(name: String) = delete.invoke(name)
        }
    }
}
