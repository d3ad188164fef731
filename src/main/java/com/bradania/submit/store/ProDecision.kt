/*
 * Whether Pro is on, and who granted it (null while Free).
 */
package com.bradania.submit.store

data class ProDecision(val isPro: Boolean, val source: ProSource?)
