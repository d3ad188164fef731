/*
 * Builds the settings sheet and the licences sheet with Compose, reading every visible string
 * through ui.t and sending taps to ui.platform, ui.model.signals, ui.show and ui.close.
 * SettingsPage stacks cards for usage sharing, the Pro section, the Word add-in, policy links,
 * family apps and the version. Heading and LinkRow give those cards one heading style and one
 * icon-plus-label button row. ProSection observes the purchase store's state flow and recomposes
 * when it changes, running store calls through ui.launch and keeping the delete-confirmation flag
 * in its own remembered state. LicencesPage shows the platform's licence texts as selectable
 * cards.
 */
package com.bradania.submit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.submit.app.PurchaseActivity
import com.bradania.submit.app.PurchaseChannel

/** The settings sheet: share usage, Pro, about, in-word, links, family,
 *  version. */
@Composable
fun SettingsPage(ui: SubmitUi) {
    val c = Tints.current
    // The switch is driven only by this collected flow; onCheckedChange just calls setShareUsage,
    // so the toggle moves when the flow emits the new value, not on the tap itself.
    val share by ui.platform.shareUsage.collectAsState()

    // Closing passes Page.Settings to ui.close, so the same key must be used wherever this page is
    // shown.
    SheetPage(ui.t("settings"), { ui.close(Page.Settings) }, ui.t("close")) {
        // Share usage.
        Card {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(ui.t("shareUsage"), color = c.ink,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f))
                Switch(
                    checked = share,
                    onCheckedChange = { ui.platform.setShareUsage(it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
                    modifier = Modifier.testTag("ui.settings.share"))
            }
            Text(ui.t("shareUsageNote"), color = c.ink2,
                style = MaterialTheme.typography.bodySmall)
        }

        // Submit Pro.
        ProSection(ui)

        // About — the Kotlin paragraph.
        Card {
            Text(ui.t("aboutBodyKotlin"), color = c.ink2,
                style = MaterialTheme.typography.bodyMedium)
        }

        // In the Word add-in — opens the site's page for it.
        Heading(ui.t("inWordTitle"))
        Card {
            Text(ui.t("inWordBody"), color = c.ink2,
                style = MaterialTheme.typography.bodyMedium)
            // The signal is sent before the URL is opened, so the tap is recorded even if opening
            // the page fails.
            LinkRow(Icons.Outlined.Description, ui.t("inWordOpen")) {
                ui.model.signals.wordOpened()
                // The Word page and the privacy policy get their address from Site with the
                // model's current language; the terms and contact rows below use fixed addresses.
                ui.platform.openUrl(Site.word(ui.model.language))
            }
        }

        Card {
            LinkRow(Icons.Outlined.PanTool, ui.t("privacyPolicy")) {
                ui.platform.openUrl(Site.privacyPolicy(ui.model.language))
            }
            HorizontalDivider(color = c.line)
            LinkRow(Icons.Outlined.Description, ui.t("terms")) {
                ui.platform.openUrl("https://submit-app.example/terms")
            }
            HorizontalDivider(color = c.line)
            LinkRow(Icons.Outlined.Email, ui.t("contact")) {
                ui.platform.openUrl("mailto:support@submit-app.example")
            }
            HorizontalDivider(color = c.line)
            // Unlike the other rows this one opens an in-app page, LicencesPage, instead of an
            // external address.
            LinkRow(Icons.AutoMirrored.Outlined.MenuBook, ui.t("licenses")) {
                ui.show(Page.Licences)
            }
        }

        // Other apps of the family.
        val apps = remember { ui.platform.familyApps() }
        // With an empty list neither the heading nor the card is drawn.
        if (apps.isNotEmpty()) {
            Heading(ui.t("familyHeader"))
            Card {
                apps.forEachIndexed { i, app ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Keys are built from the app id, so an app with id X needs translations
                        // named familyXName and familyXLine, and optionally familyXLineKotlin.
                        Text(ui.t("family${app.id}Name"), color = c.ink,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.SemiBold)
                        // Falls back to the shared line when no
                        // Kotlin-specific text exists for this app.
                        val line = ui.t("family${app.id}LineKotlin")
                            .takeIf { !it.endsWith("LineKotlin") }
                            ?: ui.t("family${app.id}Line")
                        // line holds the Kotlin-specific text unless that text ends with
                        // "LineKotlin", in which case the shared line is shown instead.
                        Text(line, color = c.ink2,
                            style = MaterialTheme.typography.bodyMedium)
                        // Installed apps get an open label; otherwise Android shows the store
                        // label and every other system the download label, e.g. an uninstalled app
                        // on Android reads familyPlay.
                        val label = if (app.installed) "familyOpen"
                        else if (ui.platform.kind == SystemKind.ANDROID)
                            "familyPlay" else "familyDownload"
                        // The same call handles all three labels; openFamilyApp receives only the
                        // id and decides how to open or fetch the app.
                        OutlinedButton(onClick = {
                            ui.model.signals.familyOpened(app.id)
                            ui.platform.openFamilyApp(app.id)
                        }) { Text(ui.t(label)) }
                    }
                    // Dividers go only between entries: with three apps, one follows the first and
                    // one the second, none after the last.
                    if (i < apps.lastIndex) HorizontalDivider(color = c.line)
                }
            }
        }

        // The version, on the plain background (no card).
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start) {
            Text(ui.t("version"), color = c.ink,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f))
            // The version text comes straight from the platform and is not passed through ui.t.
            Text(ui.platform.versionText, color = c.ink2,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun Heading(text: String) {
    val c = Tints.current
    Text(text, color = c.ink, style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun LinkRow(icon: ImageVector, text: String, onClick: () -> Unit) {
    val c = Tints.current
    // Both the button and the inner row fill the width, so the whole row is the tap target and the
    // icon and label start at the left.
    TextButton(onClick, Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The icon has no content description, so screen readers announce only the label text.
            Icon(icon, null, tint = c.accent,
                modifier = Modifier.size(20.dp))
            Text(text, color = c.ink)
        }
    }
}

/**
 * The Submit Pro section: purchase state, restore, the purchase link,
 * and the signed-in store account with sign-out and delete.
 */
@Composable
private fun ProSection(ui: SubmitUi) {
    val c = Tints.current
    val store = ui.platform.purchases
    // p is a snapshot of the store state; every branch below reads this one value, so the section
    // redraws as a whole when the state changes.
    val p by store.state.collectAsState()
    // The delete flag lives in this composable alone, so leaving and reopening the settings sheet
    // starts with the dialog closed.
    var deleting by remember { mutableStateOf(false) }

    // This heading is a fixed string and is not looked up through ui.t.
    Heading("Submit Pro")
    Card {
        // Owners see only the verified line; everyone else gets the free-version text and a row
        // opening the paywall tagged with the "settings" source.
        if (p.isPro) {
            IconLine(Icons.Outlined.Verified, ui.t("proPurchased"), c.accent,
                Modifier.testTag("ui.settings.pro.owned"), strong = true)
        } else {
            Text(ui.t("proFreeVersion"), color = c.ink,
                style = MaterialTheme.typography.bodyLarge)
            LinkRow(Icons.Outlined.AutoAwesome, ui.t("proSee")) {
                ui.show(Page.Paywall("settings"))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Restore is shown whether or not Pro is owned; the spinner beside it appears only
            // while the store reports PurchaseActivity.Restoring.
            LinkRow(Icons.Outlined.Refresh, ui.t("purchaseRestore")) {
                ui.launch { restorePurchases(store) }
            }
            if (p.activity == PurchaseActivity.Restoring)
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
        // The outcome's messageKey is a translation key, so each outcome needs an entry in the
        // strings ui.t reads.
        p.restoreOutcome?.let { outcome ->
            Text(ui.t(outcome.messageKey), color = c.ink2,
                style = MaterialTheme.typography.bodySmall)
        }
        if (p.offersLink) {
            LinkRow(Icons.Outlined.Verified, ui.t("storeLink")) {
                // A link attempt that needs an account opens the sign-in page instead.
                ui.launch { linkPlayPurchaseOrSignIn(store, ui) }
            }
            // linkMessage is also a translation key, shown under the link row until the store
            // clears it.
            p.linkMessage?.let {
                Text(ui.t(it), color = c.ink2,
                    style = MaterialTheme.typography.bodySmall)
            }
            Text(ui.t("storeLinkFooter"), color = c.ink2,
                style = MaterialTheme.typography.labelMedium)
        }
        // A signed-in account gets sign-out and delete controls; the
        // direct channel offers sign-in otherwise.
        p.signedInEmail?.let { e ->
            HorizontalDivider(color = c.line)
            Text(ui.t("storeAccount"), color = c.ink,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold)
            // The email is selectable so the user can copy the signed-in address.
            SelectionContainer {
                Text(e, color = c.ink2,
                    style = MaterialTheme.typography.bodyMedium)
            }
            Row(verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { ui.launch { signOutPurchases(store) } }) {
                    Text(ui.t("storeSignOut"))
                }
                // Delete only raises the confirmation flag; nothing is removed until the dialog's
                // confirm button is pressed.
                TextButton(onClick = { deleting = true }) {
                    Text(ui.t("storeDelete"), color = c.attention)
                }
            }
        } ?: if (p.channel == PurchaseChannel.DIRECT) {
            // This sign-in row appears only with no signed-in email and the direct purchase
            // channel; other channels show nothing here.
            LinkRow(Icons.Outlined.Email, ui.t("storeSignInTitle")) {
                ui.show(Page.SignIn)
            }
        } else Unit
        Text(ui.t("copyLead"), color = c.ink2,
            style = MaterialTheme.typography.labelMedium)
    }
    // The dialog sits outside the card so it is composed only while deleting is true.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text(ui.t("storeDeleteTitle")) },
            text = { Text(ui.t("storeDeleteBody")) },
            confirmButton = {
                TextButton(onClick = { deleting = false; ui.launch { deleteAccountFromProSection(store) } }) {
                    // Confirming first lowers the flag, closing the dialog at once, then launches
                    // the account deletion; dismissing or cancelling only lowers the flag.
                    Text(ui.t("storeDeleteConfirm"), color = c.attention)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = false }) { Text(ui.t("cancel")) }
            })
    }
}

/** The open-source licence texts. */
@Composable
fun LicencesPage(ui: SubmitUi) {
    val c = Tints.current
    // The licence list is read once per composition of this page; each element is split into a
    // name and a body below.
    val licences = remember { ui.platform.licences() }
    // A 720 maximum width is passed here, unlike the settings sheet, which uses the default.
    SheetPage(ui.t("licenses"), { ui.close(Page.Licences) }, ui.t("close"),
        maxWidth = 720) {
        licences.forEach { (name, body) ->
            Card {
                Text(name, color = c.ink,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold)
                // Bodies are monospace and selectable so aligned licence text keeps its layout and
                // can be copied.
                SelectionContainer {
                    Text(
                        body, color = c.ink2,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
        // A one-dp spacer ends the sheet after the last card and adds no visible content.
        Spacer(Modifier.width(1.dp))
    }
}
