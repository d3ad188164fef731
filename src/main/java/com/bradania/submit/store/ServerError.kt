/*
 * An answer of the store server that is not 2xx.
 */
package com.bradania.submit.store

import java.io.IOException

/**
 * [code] is the server's error code (its `error` field), or the status when it sent none; [reason]
 * is its `reason` field. [sessionEnded] is set when the server refused the session the call carried.
 */
class ServerError(
    val status: Int,
    val code: String,
    val reason: String?,
    val sessionEnded: Boolean,
) : IOException("HTTP $status $code")
