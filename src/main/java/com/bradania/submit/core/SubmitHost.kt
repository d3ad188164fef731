package com.bradania.submit.core

/** The input, output and observation operations the script needs from the app. */
interface SubmitHost {
    /**
     * Suspends, and a failed read is reported through the returned Result.
     */
    suspend fun read(ref: String): Result<ByteArray>

    /** A local sample, if one is available. */
    fun sample(): ByteArray?

    val signals: SubmitSignals

    fun passStart()
}
