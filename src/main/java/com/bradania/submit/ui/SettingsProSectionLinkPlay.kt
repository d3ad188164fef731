package com.bradania.submit.ui

import com.bradania.submit.app.PurchaseStore

/** Links the Play purchase; with no result, shows the sign-in page. */
internal suspend fun linkPlayPurchaseOrSignIn(store: PurchaseStore, ui: SubmitUi) {
    val o = store.linkPlayPurchase()
    // Only a null result opens sign-in.
    if (o == null) ui.show(Page.SignIn)
}
