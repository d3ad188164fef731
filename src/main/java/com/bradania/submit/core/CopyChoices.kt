package com.bradania.submit.core

import kotlinx.serialization.Serializable

/**
 * The cleanups chosen for a copy. Defaults are accepting changes and removing comments.
 * `isEmpty` means nothing is chosen.
 */
@Serializable
data class CopyChoices(
    val acceptChanges: Boolean = true,
    val removeComments: Boolean = true,
    val lineNumbers: Boolean = false,
    val anonymous: Boolean = false,
) {
    /**
     * True only when all four flags are false, so the default choices are never empty.
     */
    val isEmpty: Boolean get() = !acceptChanges && !removeComments && !lineNumbers && !anonymous
}
