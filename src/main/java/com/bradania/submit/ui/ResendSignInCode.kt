package com.bradania.submit.ui

import androidx.compose.runtime.MutableState
import com.bradania.submit.app.PurchaseStore

/** Requests the code again; only the message is updated. */
internal suspend fun resendSignInCode(
    store: PurchaseStore,
    email: MutableState<String>,
    message: MutableState<String?>
) {
    // Leaves sent and busy unchanged; a null result clears the message.
    message.value = store.requestSignInCode(email.value)
}
