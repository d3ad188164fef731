/*
 * The paywall and the sign-in sheet. Both read the purchase store's state flow and run store calls
 * through ui.launch; every visible string goes through ui.t, the store's notices and messages being
 * word keys themselves.
 */
package com.bradania.submit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.submit.app.PurchaseActivity
import com.bradania.submit.app.SubmitProduct

/** The Pro sheet: what Pro gives, the price and Buy, the family price and code, restore. */
@Composable
fun PaywallPage(ui: SubmitUi, page: Page.Paywall) {
    val c = Tints.current
    val store = ui.platform.purchases
    val p by store.state.collectAsState()
    var coding by remember { mutableStateOf(false) }
    // typed, checking and codeMessage are kept as MutableState objects rather than delegated
    // properties because they are handed, as objects, to submitFamilyCode along with a lambda that
    // closes the dialog.
    val typed = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    val codeMessage = remember { mutableStateOf("") }

    // Counted each time the sheet comes into view (again after sign-in), with where it was opened
    // from; the offers are fetched fresh each time.
    LaunchedEffect(page.from) {
        ui.model.signals.proShown(page.from)
        // The effect is keyed on page.from, so opening the sheet again from another place counts
        // and refreshes again, while recompositions with the same origin do neither.
        refreshPaywallOffers(store)
    }
    // Notices belong to this sheet, so they go when it leaves.
    DisposableEffect(Unit) { onDispose { store.clearNotices() } }

    // Everything inside the sheet reads p, the collected store state, so a change in the store
    // recomposes prices, buttons, notices and the restore outcome together.
    SheetPage("Submit Pro", { ui.close(page) }, ui.t("close")) {
        Card {
            IconLine(Icons.Outlined.Check, ui.t("proGivesKeep"), c.ink)
            IconLine(Icons.Outlined.Check, ui.t("proGivesSave"), c.ink)
        }
        Card {
            // An owner sees only the owned line; the price, Buy, payment waiting and family code
            // parts below are shown only while Free.
            if (p.isPro) {
                IconLine(Icons.Outlined.Verified, ui.t("proPurchased"), c.accent,
                    Modifier.testTag("ui.paywall.owned"), strong = true)
            } else {
                // With the family price on offer, Buy buys the family product.
                val family = p.offersFamilyPrice
                // Without a fetched price for PRO, the fixed direct price is shown instead, so the
                // headline is never empty.
                Text(p.prices[SubmitProduct.PRO] ?: SubmitProduct.DIRECT_PRICE, color = c.ink,
                    style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                if (family) {
                    // The family price is shown beside the full price, falling back to the direct
                    // family price when UPGRADE has no fetched price.
                    Text(ui.t("proFamilyPrice") + " " +
                        (p.prices[SubmitProduct.UPGRADE] ?: SubmitProduct.DIRECT_FAMILY_PRICE),
                        color = c.accent, style = MaterialTheme.typography.titleMedium)
                }
                // When the products could not be had, the message takes the place of Buy, so
                // nothing can be bought from a sheet without products.
                if (p.productsUnavailable) {
                    Text(ui.t("storeProducts"), color = c.ink2,
                        style = MaterialTheme.typography.bodyMedium)
                } else {
                    // Any store activity (buying, awaiting payment, restoring) disables Buy, so a
                    // second purchase cannot start while one is running.
                    Button(onClick = {
                        ui.launch { buyProduct(store, if (family) SubmitProduct.UPGRADE else SubmitProduct.PRO, ui) }
                    }, Modifier.fillMaxWidth().testTag("ui.paywall.buy"), enabled = p.activity == null) {
                        Text(ui.t("proBuy"))
                    }
                }
                // Buying is matched by type and AwaitingPayment as a single value; every other
                // activity, Restoring among them, shows nothing here because the restore row below
                // has its own spinner.
                when (p.activity) {
                    is PurchaseActivity.Buying -> Busy(ui.t("proBuying"))
                    PurchaseActivity.AwaitingPayment -> {
                        Busy(ui.t("proWaiting"))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { ui.launch { checkPaymentStatus(store) } }) {
                                Text(ui.t("proCheckNow"))
                            }
                            // Stopping the wait is a direct store call, not launched, unlike
                            // checking the payment status.
                            TextButton(onClick = { store.stopWaiting() }) { Text(ui.t("proStopWaiting")) }
                        }
                    }
                    else -> {}
                }
                // The code line is shown only while the store offers it; p.offersCodeLine decides,
                // not this sheet.
                if (p.offersCodeLine) {
                    HorizontalDivider(color = c.line)
                    TextButton(onClick = { coding = true }, Modifier.testTag("ui.paywall.code")) {
                        Text(ui.t("proFamilyCode"))
                    }
                    // Once the dialog is closed, the last check's message stays here.
                    if (!coding && codeMessage.value.isNotEmpty()) {
                        // codeMessage holds a word key, not text, so it goes through ui.t like the
                        // store's notices.
                        Text(ui.t(codeMessage.value), color = c.ink2,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The notice sits after the if, so it shows for owners and non-owners alike.
            p.notice?.let { IconLine(Icons.Outlined.WarningAmber, ui.t(it), c.attention) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Restore is offered in either state, even to an owner.
            TextButton(onClick = { ui.launch { restorePurchases(store) } }) { Text(ui.t("purchaseRestore")) }
            if (p.activity == PurchaseActivity.Restoring)
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
        // The restore outcome carries its own word key and stays until the store clears it.
        p.restoreOutcome?.let {
            Text(ui.t(it.messageKey), color = c.ink2, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Cancelling or dismissing only closes the dialog; typed and codeMessage are kept, so
    // reopening it shows the last code and message.
    if (coding) {
        AlertDialog(
            onDismissRequest = { coding = false },
            title = { Text(ui.t("proFamilyCode")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field writes straight into typed, the same state submitFamilyCode
                    // receives.
                    OutlinedTextField(typed.value, { typed.value = it },
                        Modifier.testTag("ui.paywall.code.field"), singleLine = true,
                        placeholder = PurchasePagesLambdas.keyPlaceholder)
                    // Inside the dialog the message is drawn in the attention tint; outside it,
                    // once closed, the same key is shown in ink2.
                    if (codeMessage.value.isNotEmpty()) {
                        Text(ui.t(codeMessage.value), color = c.attention,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    checking.value = true
                    ui.launch { submitFamilyCode(store, { coding = false }, typed, checking, codeMessage) }
                }, enabled = !checking.value) { Text(ui.t("proCodeCheck")) }
            },
            dismissButton = {
                TextButton(onClick = { coding = false }) { Text(ui.t("cancel")) }
            })
    }
}

/** Sign in with a mailed code: email, send, code, sign in; closes once signed in. */
@Composable
fun SignInPage(ui: SubmitUi) {
    val c = Tints.current
    val store = ui.platform.purchases
    val p by store.state.collectAsState()
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }

    // Keyed on the signed-in email: a page opened while already signed in closes on its first
    // composition, and an open one closes as soon as sign-in succeeds.
    LaunchedEffect(p.signedInEmail) {
        if (p.signedInEmail != null) ui.close(Page.SignIn)
    }

    SheetPage(ui.t("storeSignInTitle"), { ui.close(Page.SignIn) }, ui.t("close")) {
        Text(ui.t("storeSignInBody"), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
        // The email field is locked once a code was sent, so the code is redeemed for the same
        // address it went to.
        OutlinedTextField(email.value, { email.value = it },
            Modifier.fillMaxWidth().testTag("ui.signin.email"), enabled = !sent.value,
            label = { Text(ui.t("storeEmail")) }, singleLine = true)
        // Before a code is sent only Send is offered; afterwards the code field, Sign in and
        // Resend replace it.
        if (!sent.value) {
            // busy is set before the launch, so the button is disabled at once and a second tap
            // cannot send again.
            Button(onClick = {
                busy.value = true
                ui.launch { sendSignInCode(store, email, message, sent, busy) }
            }, Modifier.fillMaxWidth().testTag("ui.signin.send"), enabled = !busy.value) {
                Text(ui.t("storeSendCode"))
            }
        } else {
            Text(ui.t("storeCodeSent"), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(code.value, { code.value = it },
                Modifier.fillMaxWidth().testTag("ui.signin.code"),
                label = { Text(ui.t("storeCode")) }, singleLine = true)
            Button(onClick = {
                busy.value = true
                ui.launch { redeemSignInCode(store, email, code, message, busy) }
            }, Modifier.fillMaxWidth().testTag("ui.signin.redeem"), enabled = !busy.value) {
                Text(ui.t("storeSignInTitle"))
            }
            // Resend is not handed busy, yet it is disabled while a send or redeem is running.
            TextButton(onClick = { ui.launch { resendSignInCode(store, email, message) } },
                enabled = !busy.value) { Text(ui.t("storeResend")) }
        }
        // One spinner stands for both the send and the redeem step, whichever set busy.
        if (busy.value) CircularProgressIndicator(Modifier.size(16.dp), color = c.accent, strokeWidth = 2.dp)
        // message holds a word key or null; null shows no warning line.
        message.value?.let { IconLine(Icons.Outlined.WarningAmber, ui.t(it), c.attention) }
    }
}

/**
 * A small spinner with a line of text, used for the buying and the waiting-for-payment states.
 */
@Composable
private fun Busy(text: String) {
    val c = Tints.current
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), color = c.accent, strokeWidth = 2.dp)
        Text(text, color = c.ink2, style = MaterialTheme.typography.bodyMedium)
    }
}
