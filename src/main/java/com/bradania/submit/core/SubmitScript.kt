package com.bradania.submit.core

/** A script whose named functions can be called and whose named values can be read. */
interface SubmitScript : AutoCloseable {
    /**
     * Suspends; as an AutoCloseable, close the script once calls are done.
     */
    suspend fun call(name: String, vararg args: Any?): Any?

    suspend fun value(name: String): Any?
}
