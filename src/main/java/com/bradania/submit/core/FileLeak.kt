package com.bradania.submit.core

import kotlinx.serialization.Serializable

/** What the file itself tells of a person: a property or an author list, with its values. */
@Serializable
data class FileLeak(val label: String, val values: List<String>)
