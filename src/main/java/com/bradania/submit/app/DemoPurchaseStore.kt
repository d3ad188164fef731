/*
 * Simulates a purchase store in memory: one MutableStateFlow holds PurchaseState, every method
 * changes it by copying through update, and state exposes it read-only. Buy and restore set an
 * activity, wait, then clear it with a result that depends on canUnlock or ownsPro. The
 * family-code check tests only the code's shape through FamilyCode. The sign-in methods check only
 * the format of the email or code, and record or clear signedInEmail.
 */
package com.bradania.submit.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Two rungs, two ladders of price, one per channel.
private val DEMO_PRICES_PLAY = mapOf(
    "com.bradania.submit.pro" to "$19.99",
    "com.bradania.submit.upgrade" to "$9.99",
)
/**
 * Any channel other than PLAY gets these prices, written with the US prefix.
 */
private val DEMO_PRICES_DIRECT = mapOf(
    "com.bradania.submit.pro" to "US\$19.99",
    "com.bradania.submit.upgrade" to "US\$9.99",
)

/**
 * Offline stand-in store: purchase and restore take a short delay and then
 * succeed when unlocking is allowed, so every button state can be walked
 * through without a store account.
 */
class DemoPurchaseStore(
    channel: PurchaseChannel,
    private val canUnlock: Boolean,
    unlocked: Boolean = false,
    family: Boolean = false,
) : PurchaseStore {

    // An edition the machine already carries is an edition you own.
    private val _state = MutableStateFlow(
        PurchaseState(
            channel = channel,
            isPro = unlocked,
            ownsPro = unlocked,
            prices = if (channel == PurchaseChannel.PLAY) DEMO_PRICES_PLAY else DEMO_PRICES_DIRECT,
            offersFamilyPrice = family && !unlocked,
            productsUnavailable = false,
        )
    )
    override val state: StateFlow<PurchaseState> = _state.asStateFlow()

    override suspend fun refreshOffers() {}

    override suspend fun buy(product: String): PurchaseStore.BuyStep {
        // The old notice is cleared first, so an earlier purchaseUnavailable does not stay visible
        // during the new attempt.
        _state.update { it.copy(activity = PurchaseActivity.Buying(product), notice = null) }
        delay(600)
        _state.update {
            // When canUnlock is false, the ownership flags stay as they were and only the notice
            // is set; either way the call returns DONE.
            if (canUnlock) {
                it.copy(
                    activity = null,
                    isPro = true,
                    ownsPro = true,
                    offersFamilyPrice = false,
                )
            } else {
                it.copy(
                    activity = null,
                    notice = "purchaseUnavailable",
                )
            }
        }
        return PurchaseStore.BuyStep.DONE
    }

    override suspend fun restore() {
        // The previous restoreOutcome is reset first, so observers never see an old result while
        // the delay runs.
        _state.update { it.copy(activity = PurchaseActivity.Restoring, restoreOutcome = null) }
        delay(400)
        _state.update {
            it.copy(
                activity = null,
                // Restoring never takes an edition away: it only reports
                // what you already own.
                restoreOutcome = if (it.ownsPro) RestoreOutcome.RESTORED
                              else RestoreOutcome.NOTHING_TO_RESTORE,
            )
        }
    }

    override suspend fun checkFamilyCode(typed: String): FamilyCode.Outcome {
        delay(500)
        // Structure only: a well-formed code is reported as not checkable here.
        if (FamilyCode.canonical(typed) == null) {
            // For example, "abcd-efgh-jk" normalizes to ABCDEFGHJK, which is ten alphabet
            // characters, so it passes; nine characters are rejected as INVALID. Accepted is never
            // returned here.
            return FamilyCode.Outcome.Rejected(FamilyCode.Rejection.INVALID)
        }
        return FamilyCode.Outcome.Unavailable(cause = "demo")
    }

    override fun clearNotices() {
        _state.update { it.copy(notice = null, restoreOutcome = null) }
    }

    override suspend fun requestSignInCode(email: String): String? =
        if (!email.contains('@')) "storeEmailInvalid" else null

    override suspend fun redeemSignInCode(email: String, code: String): String? {
        // Only the length is checked, so any six characters sign in, and the email is stored
        // without checking it.
        if (code.length != 6) return "storeCodeWrong"
        _state.update { it.copy(signedInEmail = email) }
        return null
    }

    override suspend fun signOut() {
        _state.update { it.copy(signedInEmail = null) }
    }

    // Always reports success and only clears signedInEmail; isPro and ownsPro are left unchanged.
    override suspend fun deleteAccount(): Boolean {
        _state.update { it.copy(signedInEmail = null) }
        return true
    }

    // Returns null when signed out, so the nothing-to-link key appears only for a signed-in user.
    override suspend fun linkPlayPurchase(): String? =
        if (_state.value.signedInEmail == null) null else "storeLinkNothing"

    override suspend fun checkPaymentNow() {}

    // Only AwaitingPayment is cleared; a Buying or Restoring activity is left to finish on its
    // own.
    override fun stopWaiting() {
        _state.update { s ->
            if (s.activity == PurchaseActivity.AwaitingPayment) s.copy(activity = null)
            else s
        }
    }
}
