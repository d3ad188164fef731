package com.bradania.submit.core

import kotlinx.serialization.Serializable

/** A titled section of a check, with an optional lead text and its groups. */
@Serializable
data class CheckSection(
    val title: String? = null,
    val lead: String? = null,
    val groups: List<CheckGroup> = emptyList(),
)
