/*
 * What one restore call found.
 */
package com.bradania.submit.store

enum class RestoreResult { RESTORED, NOTHING_FOUND, NEEDS_SIGN_IN, OFFLINE }
