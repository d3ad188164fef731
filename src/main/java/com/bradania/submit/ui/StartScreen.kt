/*
 * Draws the opening screen, where the user can open a document, load the sample or switch usage
 * sharing on or off. StartScreen reads colours from Tints.current and all visible text through
 * ui.t. It sends each button action to ui.platform, except the sample, which goes to ui.model
 * inside ui.launch. The share switch shows the platform's shareUsage flow and holds no state of
 * its own. IconLine is the icon-and-text row used for the warning message, the open hint and the
 * privacy note.
 */
package com.bradania.submit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun StartScreen(ui: SubmitUi, message: String?) {
    val c = Tints.current
    // collectAsState recomposes this screen whenever shareUsage emits. The switch's position comes
    // only from this value, so a tap shows no change until a new value arrives in the flow.
    val shareUsage by ui.platform.shareUsage.collectAsState()
    // Scrolling is on the outer Box so the whole column stays reachable on short windows, and
    // TopCenter keeps the column at the top and centred across the width.
    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.readable(560).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Checklist, null, Modifier.size(34.dp), tint = c.mark)
                Text(
                    ui.t("title"),
                    color = c.ink, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            Text(ui.t("intro"), color = c.ink, style = MaterialTheme.typography.titleMedium)
            // A null message leaves out the warning row entirely, so nothing takes up space above
            // the buttons.
            if (message != null) {
                IconLine(
                    Icons.Outlined.WarningAmber, message, c.attention,
                    modifier = Modifier.testTag("ui.message"),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = { ui.platform.pickDocument() },
                    modifier = Modifier.fillMaxWidth().testTag("ui.openDocument"),
                ) {
                    Icon(Icons.Outlined.Description, null)
                    Spacer(Modifier.width(8.dp))
                    Text(ui.t("openDocument"))
                }
                // Unlike the document button, which calls pickDocument directly from the click
                // handler, the sample is opened through ui.launch.
                OutlinedButton(
                    onClick = { ui.launch { ui.model.openSample() } },
                    modifier = Modifier.fillMaxWidth().testTag("ui.openSample"),
                ) {
                    Icon(Icons.Outlined.AutoAwesome, null)
                    Spacer(Modifier.width(8.dp))
                    Text(ui.t("openSample"))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the label all the width the switch does not use, so a long
                    // translated label wraps instead of pushing the switch out of the row.
                    Text(
                        ui.t("shareUsage"),
                        modifier = Modifier.weight(1f),
                        color = c.ink2, style = MaterialTheme.typography.bodySmall,
                    )
                    Switch(
                        checked = shareUsage,
                        onCheckedChange = { ui.platform.setShareUsage(it) },
                        modifier = Modifier.testTag("ui.start.share"),
                        colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
                    )
                }
            }
            Card {
                // Every platform kind other than ANDROID gets the desktop hint.
                val hint = if (ui.platform.kind == SystemKind.ANDROID) "openHintAndroid" else "openHintDesktop"
                IconLine(Icons.Outlined.FileOpen, ui.t(hint), c.ink)
                IconLine(Icons.Outlined.Lock, ui.t("documentPrivacy"), c.ink2)
            }
        }
    }
}

@Composable
fun IconLine(
    icon: ImageVector,
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    strong: Boolean = false,
) {
    // Top alignment keeps the icon beside the first line of text when the text wraps onto several
    // lines.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 2dp top padding lowers the 18dp icon so it sits in line with the first line of body
        // text rather than above it.
        Icon(icon, null, Modifier.padding(top = 2.dp).size(18.dp), tint = color)
        // fillMaxWidth gives the text the rest of the row after the icon and the 10dp gap, which
        // is what lets it wrap.
        Text(
            text, Modifier.fillMaxWidth(), color = color,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (strong) FontWeight.SemiBold else null,
        )
    }
}
