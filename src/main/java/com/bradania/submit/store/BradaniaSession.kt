/*
 * A signed-in session: the bearer token the server gave, and whose it is.
 */
package com.bradania.submit.store

data class BradaniaSession(
    val token: String,
    val userId: String,
    val email: String,
)
