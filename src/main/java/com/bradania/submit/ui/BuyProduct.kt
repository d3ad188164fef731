package com.bradania.submit.ui

import com.bradania.submit.app.PurchaseStore

/**
 * Runs the purchase flow for [product]. When the store asks for sign-in first, the sign-in page is shown;
 * every other outcome is left to the store.
 */
internal suspend fun buyProduct(store: PurchaseStore, product: String, ui: SubmitUi) {
    // Only SIGN_IN leads to a page change; every other step shows nothing here.
    if (store.buy(product) == PurchaseStore.BuyStep.SIGN_IN) ui.show(Page.SignIn)
}
