/*
 * A family code the server accepted, kept until checkout presents it again.
 */
package com.bradania.submit.store

import kotlinx.serialization.Serializable

@Serializable
data class FamilyCodeAcceptance(
    val code: String,
    /** When it was accepted, in milliseconds. */
    val acceptedAt: Long,
    val sourceEdition: String? = null,
) {
    /** An acceptance counts for [VALID_MILLIS] after it was given. */
    fun isValid(now: Long): Boolean = now < acceptedAt + VALID_MILLIS

    companion object {
        const val VALID_MILLIS = 7 * 24 * 60 * 60_000L
    }
}
