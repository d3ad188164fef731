/*
 * The account the store shows as signed in.
 */
package com.bradania.submit.store

data class SignedInAccount(
    val id: String,
    val email: String,
)
