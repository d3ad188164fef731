package com.bradania.submit.ui

/** One app of the family, as the family page shows it. */
data class FamilyEntry(
    val id: String,
    /** True when the app is installed. */
    val installed: Boolean,
)
