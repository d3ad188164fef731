/*
 * Where the store's measurements go ("Purchase.completed", "Family.code", ...).
 */
package com.bradania.submit.store

fun interface StoreSignals {
    fun signal(name: String, parameters: Map<String, String>)

    companion object {
        /** Measures nothing. */
        val NONE = StoreSignals { _, _ -> }
    }
}
