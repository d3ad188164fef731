package com.bradania.submit.ui

import com.bradania.submit.core.SubmitModel

/** Hands the made copy to the platform to send. */
internal suspend fun copyPageShareCopy(ui: SubmitUi, bytes: ByteArray, model: SubmitModel) {
    // Recorded only when sending succeeds; unlike saving, it sets no kept state.
    if (ui.platform.sendCopy(bytes, model.copyFileName())) model.signals.copyKept("share")
}
