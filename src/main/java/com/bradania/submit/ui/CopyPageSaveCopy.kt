package com.bradania.submit.ui

import androidx.compose.runtime.MutableState
import com.bradania.submit.core.SubmitModel

/** Saves the made copy through the platform and, once saved, records that it was kept. */
internal suspend fun copyPageSaveCopy(ui: SubmitUi, bytes: ByteArray, model: SubmitModel, kept: MutableState<String?>) {
    // A save that returns false records nothing and leaves the kept state as it was.
    if (ui.platform.saveCopy(bytes, model.copyFileName())) {
        model.signals.copyKept("save"); kept.value = "copySaved"
    }
}
