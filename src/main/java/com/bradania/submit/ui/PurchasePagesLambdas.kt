package com.bradania.submit.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared lambda held in an object, so every use gets the same instance.
 */
internal object PurchasePagesLambdas {
    /** Placeholder for a key not yet entered: its shape, not its content. */
    val keyPlaceholder: @Composable () -> Unit = {
        Text("XXXX-XXXX-XX")
    }
}
