package com.bradania.submit.core

import java.security.MessageDigest

/** Lowercase hex SHA-256 of the UTF-8 bytes of [text]. */
fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }
