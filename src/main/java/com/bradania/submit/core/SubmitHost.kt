package com.bradania.submit.core

/** The input, output and observation operations the script needs from the app. */
interface SubmitHost {
    /**
     * Suspends; a failed read gives null.
     */
    suspend fun read(ref: DocumentRef): ByteArray?

    /** A local sample, if one is available. */
    fun sample(): ByteArray?

    val signals: SubmitSignals

    fun passStart()
}
