package com.bradania.submit.ui

import com.bradania.submit.app.PurchaseStore

/** Asks the store to restore earlier purchases. */
internal suspend fun restorePurchases(store: PurchaseStore) {
    // Any return value is ignored, and no message or page is shown here.
    store.restore()
}
