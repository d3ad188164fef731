package com.bradania.submit.core

/** One HTTP exchange: the method, the URL and the request headers give back the answer. */
interface Http {
    suspend fun send(method: String, url: String, headers: Map<String, String>): HttpResponse
}

/** The status code and the raw body of an answer. */
class HttpResponse(val status: Int, val body: ByteArray)
