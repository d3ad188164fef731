package com.bradania.submit.ui

import com.bradania.submit.app.PurchaseStore

/** Deletes the purchase account. */
internal suspend fun deleteAccountFromProSection(store: PurchaseStore) = store.deleteAccount()
