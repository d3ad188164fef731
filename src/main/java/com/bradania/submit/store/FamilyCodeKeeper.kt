/*
 * Keeps the one accepted family code in the store's key-value store.
 */
package com.bradania.submit.store

import kotlinx.serialization.json.Json

class FamilyCodeKeeper(private val prefs: KeyValueStore) {

    /** The kept acceptance while it is still valid at [now]; an expired or unreadable one is null. */
    fun current(now: Long): FamilyCodeAcceptance? {
        val text = prefs.get(KEY) ?: return null
        return runCatching { Json.decodeFromString<FamilyCodeAcceptance>(text) }.getOrNull()
            ?.takeIf { it.isValid(now) }
    }

    fun keep(acceptance: FamilyCodeAcceptance) = prefs.put(KEY, Json.encodeToString(acceptance))

    fun forget() = prefs.put(KEY, null)

    companion object {
        const val KEY = "submit.purchase.familyCode"
    }
}
