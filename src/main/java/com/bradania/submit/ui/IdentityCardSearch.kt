package com.bradania.submit.ui

/** Identity-card search action. */
private suspend fun searchFromIdentityCard(ui: SubmitUi) = ui.model.search(true)
