package com.bradania.submit.ui

import com.bradania.submit.app.PurchaseStore

/** Restores purchases. */
private suspend fun restorePurchases(store: PurchaseStore) = store.restore()
