/*
 * The server's answer to "may this user have the family price?".
 */
package com.bradania.submit.store

data class FamilyAnswer(
    val eligible: Boolean,
    /** Why not, when not eligible (e.g. "code_invalid", "no_upgrade", "already_owned"). */
    val reason: String? = null,
    /** What made them eligible ("account", "device", "code"). */
    val proof: String? = null,
    /** The edition the family code was issued from. */
    val sourceEdition: String? = null,
)
