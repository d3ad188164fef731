package com.bradania.submit.core

import kotlinx.serialization.Serializable

/** Typed result of the identity scan. */
@Serializable
data class IdentityResult(
    val file: List<FileLeak> = emptyList(),
    val text: List<CheckLine> = emptyList(),
    val more: Boolean = false,
    val nothing: String? = null,
    val noProperties: String? = null,
)
