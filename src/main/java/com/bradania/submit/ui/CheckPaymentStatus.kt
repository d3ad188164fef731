package com.bradania.submit.ui

import com.bradania.submit.app.PurchaseStore

/** Asks the store to check the pending payment right away. */
internal suspend fun checkPaymentStatus(store: PurchaseStore) {
    // Its result is not read, and nothing is shown from here.
    store.checkPaymentNow()
}
