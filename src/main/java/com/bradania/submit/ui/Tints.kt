package com.bradania.submit.ui

import androidx.compose.runtime.Composable

/**
 * 現在の [SubmitColors] を [LocalSubmitColors] から引く。
 */
object Tints {
    /**
     * Read per access, so it only works inside a composition.
     */
    val current: SubmitColors @Composable get() = LocalSubmitColors.current
}
