package com.bradania.submit.ui

/** Header action: runs the check again. */
private suspend fun checkAgainFromHeader(ui: SubmitUi) = ui.model.checkAgain()
