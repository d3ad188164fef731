/*
 * Serializable record of a keyed, labelled list of check lines.
 */
package com.bradania.submit.core

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from decoded input.
 */
@Serializable
data class CheckGroup(
    val key: String,
    val label: String,
    val lines: List<CheckLine> = emptyList(),
    val more: Boolean = false,
)
