package com.bradania.submit.ui

import com.bradania.submit.app.PurchaseStore

/** Signs out of the purchase account. */
internal suspend fun signOutPurchases(store: PurchaseStore) = store.signOut()
