package com.bradania.submit.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Both icons pass null content descriptions, so accessibility services skip them. Nearby text must
 * carry the meaning.
 */
internal object SubmitAppLambdas {
    /** Outlined description icon, without a content description. */
    val descriptionIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Description, null)
    }

    /** Outlined auto-awesome icon, without a content description. */
    val autoAwesomeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, null)
    }
}
