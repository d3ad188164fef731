package com.bradania.submit.ui

import androidx.compose.runtime.State
import com.bradania.submit.app.PurchaseState
import com.bradania.submit.core.SubmitModel

/** Builds the finished copy for the current purchase state. */
internal suspend fun copyPageMakeCopy(model: SubmitModel, purchase: State<PurchaseState>) {
    // Reads the purchase state once, when the copy is made; a later change does not reach this
    // copy.
    model.makeCopy(purchase.value.isPro)
}
