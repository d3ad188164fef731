package com.bradania.submit.core

import kotlinx.serialization.Serializable

/**
 * Manifest of one copy: counts only, no per-mutation change records.
 */
@Serializable
data class CopyReport(
    val insertionsAccepted: Int = 0,
    val deletionsAccepted: Int = 0,
    val formatChangesAccepted: Int = 0,
    val commentsRemoved: Int = 0,
    val citationsUnlinked: Int = 0,
    val identityRemoved: Int = 0,
    val sectionsNumbered: Int = 0,
) {
    /**
     * Sums only tracked-change acceptances, e.g. 3 insertions, 2 deletions and 1 format change
     * give 6.
     */
    val changesAccepted: Int get() = insertionsAccepted + deletionsAccepted + formatChangesAccepted
}
