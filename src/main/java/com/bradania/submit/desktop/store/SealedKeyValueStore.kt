package com.bradania.submit.desktop.store

import com.bradania.submit.store.KeyValueStore
import java.util.concurrent.ConcurrentHashMap

/**
 * A [KeyValueStore] over [SealedSecrets].
 *
 *  - Writes land in an in-memory memo before the sealed write, so a write followed by a read sees
 *    its own value.
 *  - A sealed read happens once per key (the first read is memoised); a failed read counts as absent.
 *  - A failure while writing or deleting is swallowed (the in-memory copy survives) and reported
 *    through [onFailure] with the key name only.
 */
class SealedKeyValueStore(
    private val secrets: SealedSecrets,
    private val onFailure: (String) -> Unit = {},
) : KeyValueStore {

    /** `text == null` memoises "absent". */
    private data class Value(val text: String?)

    // Entries are never removed, so every key read or written stays memoised for the life of this
    // store.
    private val memo = ConcurrentHashMap<String, Value>()

    override fun get(key: String): String? {
        memo[key]?.let { return it.text }
        /**
         * A throwing read is memoised as absent too, so later gets return null until a put for
         * that key.
         */
        val fresh = Value(runCatching { secrets.string(key) }.getOrNull())
        // First writer wins: a concurrent put (racing the sealed read) is the newer value.
        return (memo.putIfAbsent(key, fresh) ?: fresh).text
    }

    override fun put(key: String, value: String?) {
        memo[key] = Value(value)
        runCatching { if (value == null) secrets.delete(key) else secrets.write(key, value) }
            .onFailure { onFailure(key) } // key name only
    }
}
