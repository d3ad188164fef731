package com.bradania.submit.ui

import androidx.compose.runtime.MutableState
import com.bradania.submit.app.FamilyCode
import com.bradania.submit.app.PurchaseStore

/** Checks the typed family code, shows the outcome's message key and dismisses the dialog on accept. */
internal suspend fun submitFamilyCode(
    store: PurchaseStore,
    dismiss: () -> Unit,
    typed: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    val outcome = store.checkFamilyCode(typed.value)
    // Cleared only once the check returns, whatever the outcome, so busy stays set while it runs.
    busy.value = false
    message.value = FamilyCode.messageKey(outcome)
    // Any outcome other than Accepted keeps the dialog open with its message.
    if (outcome == FamilyCode.Outcome.Accepted) dismiss()
}
