/*
 * Sends one HTTP request on the IO dispatcher through HttpURLConnection and returns the status
 * with the whole body as bytes.
 */
package com.bradania.submit.core

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** java.net.HttpURLConnection implementation of Http. */
class UrlConnectionHttp(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) : Http {

    override suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
    ): HttpResponse = withContext(Dispatchers.IO) {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            // Redirects are not followed, so a 3xx status and its body go back to the caller as
            // they are.
            conn.instanceFollowRedirects = false
            for ((k, v) in headers) conn.setRequestProperty(k, v)

            val status = conn.responseCode
            // From status 400 up the body comes from errorStream, which may be null; a null stream
            // gives an empty array.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            HttpResponse(status, bytes)
        } finally {
            // Runs in finally, so the connection is released even when reading throws.
            conn.disconnect()
        }
    }
}
