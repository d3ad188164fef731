package com.bradania.submit.ui

/** A minimal string key-value store. */
interface SmallStore {
    /**
     * Reads and writes both allow null values.
     */
    fun string(key: String): String?
    fun putString(key: String, value: String?)
}
