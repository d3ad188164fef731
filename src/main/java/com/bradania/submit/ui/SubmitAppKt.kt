package com.bradania.submit.ui

import com.bradania.submit.core.SubmitModel

private suspend fun openSampleFrom(ui: SubmitUi) {
    ui.model.openSample()
}

/**
 * Shown state lives on the model's signals; these helpers only flip that flag.
 */
private fun markShown(model: SubmitModel) {
    model.signals.updateShown(true)
}

private fun markHidden(model: SubmitModel) {
    model.signals.updateShown(false)
}
