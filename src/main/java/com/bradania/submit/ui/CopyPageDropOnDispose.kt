package com.bradania.submit.ui

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.submit.core.SubmitModel

/** Drops the made copy when the page leaves composition. */
class CopyPageDropOnDispose(private val model: SubmitModel) : DisposableEffectResult {
    override fun dispose() {
        // Runs each time the page leaves composition, so the made copy is released with it.
        model.dropCopy()
    }
}
