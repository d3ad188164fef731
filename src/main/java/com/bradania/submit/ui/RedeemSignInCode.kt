package com.bradania.submit.ui

import androidx.compose.runtime.MutableState
import com.bradania.submit.app.PurchaseStore

/** Redeems the typed code for the entered email and shows the store's result as the message. */
internal suspend fun redeemSignInCode(
    store: PurchaseStore,
    email: MutableState<String>,
    code: MutableState<String>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    val result = store.redeemSignInCode(email.value, code.value)
    // A null result clears the message; busy is cleared only after the store answers.
    message.value = result
    busy.value = false
}
