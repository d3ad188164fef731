/*
 * Serializable check result whose sections default to empty and whose nothing defaults to null.
 */
package com.bradania.submit.core

import kotlinx.serialization.Serializable

@Serializable
data class CheckResult(
    val looked: String,
    val nothing: String? = null,
    val sections: List<CheckSection> = emptyList(),
    val notChecked: String,
    val identity: IdentityResult,
) {
    /**
     * Total groups across all sections, recomputed on each read; zero when there are none.
     */
    val groupCount: Int get() = sections.sumOf { it.groups.size }
}
