/*
 * Where the store keeps its few strings (session, licence, an accepted family code) between runs.
 */
package com.bradania.submit.store

interface KeyValueStore {
    /** The value, or null when absent. */
    fun get(key: String): String?

    /** A null value removes the key. */
    fun put(key: String, value: String?)
}
