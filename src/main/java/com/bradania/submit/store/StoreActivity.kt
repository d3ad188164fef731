/*
 * What the store is busy with right now.
 */
package com.bradania.submit.store

enum class StoreActivity { BUYING, CLAIMING, RESTORING, AWAITING_PAYMENT }
