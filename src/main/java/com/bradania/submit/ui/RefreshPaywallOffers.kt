package com.bradania.submit.ui

import com.bradania.submit.app.PurchaseStore

/** Reloads the offers shown on the paywall. */
internal suspend fun refreshPaywallOffers(store: PurchaseStore) {
    // Any return value is ignored, and no UI state changes here.
    store.refreshOffers()
}
