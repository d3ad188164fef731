/*
 * Renders two Compose surfaces for app updates: a full-screen block that stands in for the app,
 * and a dismissible dialog. Both take labels from ui.t and colors from the Tints composition
 * local, and hand every action to AppUpdateModel. The block renders content unconditionally, while
 * the dialog shows content only while updates.notice is non-null. Reading the notice again on each
 * recomposition lets the model hide the dialog by clearing it.
 */
package com.bradania.submit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Full-screen block shown when this build has to be updated before it can be used.
 */
@Composable
fun AppUpdateBlock(ui: SubmitUi, updates: AppUpdateModel) {
    // The palette is read once here and shared by the surface, the icon and both texts below.
    val tint = Tints.current
    Surface(
        modifier = Modifier.fillMaxSize().testTag("ui.update.block"),
        color = tint.ground,
    ) {
        // Scrollable shell at least one window tall, so the content stays
        // centered and long text can still scroll to the button.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The incoming height constraint is used as the scroll content's minimum height, so
            // short content is centered in a full window rather than pinned to the top.
            val window = maxHeight
            Box(
                modifier =
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = window)
                        .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The width is capped at 480dp and otherwise fills, so a 360dp phone uses the full
                // width minus the 32dp side padding, while a tablet gets a centered 480dp column.
                Column(
                    modifier =
                        Modifier
                            .widthIn(max = 480.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 32.dp, vertical = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // With a null contentDescription, screen readers skip the icon and reach the
                    // title next.
                    Icon(
                        Icons.Outlined.Download,
                        contentDescription = null,
                        tint = tint.ink2,
                        modifier = Modifier.size(44.dp),
                    )
                    // Heading semantics let accessibility services jump straight to this title.
                    Text(
                        ui.t("updateRequiredTitle"),
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                        color = tint.ink,
                        modifier = Modifier.semantics { heading() },
                    )
                    // The model gets the current language and the localized default body, and the
                    // text shows whatever string it returns.
                    Text(
                        updates.message(ui.model.language, ui.t("updateRequiredBody")),
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                        color = tint.ink2,
                    )
                    // update() is called here with no argument, unlike the dialog, which passes
                    // the pending notice.
                    Button(
                        onClick = { updates.update() },
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        Text(ui.t("updateAction"))
                    }
                }
            }
        }
    }
}

/** Dismissible prompt shown while an update notice is pending. */
@Composable
fun AppUpdateNotice(ui: SubmitUi, updates: AppUpdateModel) {
    // When no notice is pending, nothing is emitted and the function returns early.
    val notice = updates.notice ?: return
    // Back, outside taps and "later" all just dismiss. Confirm dismisses first and then updates,
    // using the notice captured above, so it is still available after the model's copy is cleared.
    AlertDialog(
        onDismissRequest = updates::dismissNotice,
        confirmButton = {
            TextButton(
                onClick = {
                    updates.dismissNotice()
                    updates.update(notice)
                },
            ) {
                Text(ui.t("updateAction"))
            }
        },
        dismissButton = {
            TextButton(onClick = updates::dismissNotice) { Text(ui.t("updateLater")) }
        },
        title = { Text(ui.t("updateAvailableTitle")) },
        text = {
            // Fill the version into the localized body.
            Text(ui.t("updateAvailableBody").replace("{version}", notice.version ?: ""))
        },
    )
}
