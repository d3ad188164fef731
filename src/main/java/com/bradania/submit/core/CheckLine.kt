/*
 * Serializable text line with an optional paragraph number defaulting to null.
 */
package com.bradania.submit.core

import kotlinx.serialization.Serializable

@Serializable
data class CheckLine(val text: String, val paragraph: Int? = null)
