package com.bradania.submit.ui

import androidx.compose.runtime.MutableState
import com.bradania.submit.app.PurchaseStore

/** Requests a sign-in code for the entered email; the result becomes the message, and no message means sent. */
internal suspend fun sendSignInCode(
    store: PurchaseStore,
    email: MutableState<String>,
    message: MutableState<String?>,
    sent: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    val result = store.requestSignInCode(email.value)
    message.value = result
    // A null result means the code went out; any text is shown and leaves sent false.
    sent.value = result == null
    busy.value = false
}
