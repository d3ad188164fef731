/*
 * Adapts a SubmitStore to the app's PurchaseStore interface by merging the store's own state with
 * a small local flow of in-progress details into one PurchaseState. The state flow recomputes on
 * every emission of either source. The buy, restore and linkPlayPurchase methods write to the
 * local flow around their store calls. clearNotices resets both sources, and the companion maps
 * store enums to the string keys the UI shows.
 */
package com.bradania.submit.app

import com.bradania.submit.app.PurchaseStore.BuyStep
import com.bradania.submit.store.BuyResult
import com.bradania.submit.store.FamilyCodeResult
import com.bradania.submit.store.LinkResult
import com.bradania.submit.store.Offer
import com.bradania.submit.store.ProSource
import com.bradania.submit.store.PurchaseRoute
import com.bradania.submit.store.RestoreResult
import com.bradania.submit.store.SignInProblem
import com.bradania.submit.store.StoreActivity
import com.bradania.submit.store.StoreNotice
import com.bradania.submit.store.StoreState
import com.bradania.submit.store.SubmitStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Purchase state built from two sources: [SubmitStore] for what the user has bought and [local]
 * for what is happening right now. Maps the store's names to ours.
 */
class StorePurchases(
    private val store: SubmitStore,
    scope: CoroutineScope,
    private val locale: () -> String,
) : PurchaseStore {

    /** What is happening right now that the store does not track. */
    private data class Local(
        val restore: RestoreOutcome? = null,
        val link: String? = null,
        val buying: String? = null,
    )

    /**
     * Holds the product being bought, the last restore outcome and the last link message key. Only
     * this class writes it, and clearNotices resets every field to null.
     */
    private val local = MutableStateFlow(Local())

    /**
     * The initial value is merged from both current values, so state.value is already filled
     * before any collector runs. Eagerly starts the combine at once in the given scope.
     */
    override val state: StateFlow<PurchaseState> = combine(store.state, local, ::merge)
        .stateIn(scope, SharingStarted.Eagerly, merge(store.state.value, local.value))

    /**
     * Pure mapping, rerun on every emission. A WEB route gives DIRECT and any other route gives
     * PLAY. ownsPro drops debug-granted Pro, so isPro true with a DEBUG source gives ownsPro
     * false.
     */
    private fun merge(s: StoreState, l: Local) = PurchaseState(
        channel = if (s.route == PurchaseRoute.Route.WEB) PurchaseChannel.DIRECT else PurchaseChannel.PLAY,
        isPro = s.isPro,
        ownsPro = s.isPro && s.proSource != ProSource.DEBUG,
        prices = buildMap {
            /**
             * Prices are rekeyed from offers to product ids. An offer with no price simply has no
             * entry in the map.
             */
            s.prices[Offer.PRO]?.let { put("com.bradania.submit.pro", it) }
            s.prices[Offer.PRO_FAMILY]?.let { put("com.bradania.submit.upgrade", it) }
        },
        offersFamilyPrice = s.offersFamilyPrice,
        offersCodeLine = s.offersCodeLine,
        productsUnavailable = s.productsUnavailable,
        activity = when (s.activity) {
            null -> null
            // BUYING and CLAIMING both show as Buying. The product comes from local.buying and
            // falls back to the pro id when the store is busy but buy() set no product.
            StoreActivity.BUYING, StoreActivity.CLAIMING -> PurchaseActivity.Buying(l.buying ?: "com.bradania.submit.pro")
            StoreActivity.RESTORING -> PurchaseActivity.Restoring
            StoreActivity.AWAITING_PAYMENT -> PurchaseActivity.AwaitingPayment
        },
        notice = s.notice?.let(::noticeKey),
        restoreOutcome = l.restore,
        signedInEmail = s.account?.email,
        pendingPayment = s.pendingPayment,
        proFromPlay = s.isPro && s.proSource == ProSource.PLAY,
        linkablePlayPurchase = s.linkablePlayPurchase,
        linkMessage = l.link,
    )

    override suspend fun refreshOffers() = store.refreshOffers()

    /**
     * Setting buying before the store call lets the merged state name the product while the
     * purchase runs. It is cleared once the call returns.
     */
    override suspend fun buy(product: String): BuyStep {
        local.update { it.copy(buying = product) }
        // Any product other than the upgrade id is bought as the plain PRO offer.
        val offer = if (product == "com.bradania.submit.upgrade") Offer.PRO_FAMILY else Offer.PRO
        val result = store.buy(offer)
        local.update { it.copy(buying = null) }
        // Every result except NEEDS_SIGN_IN, failures included, reports DONE; failures reach the
        // UI through the store's notice instead.
        return if (result == BuyResult.NEEDS_SIGN_IN) BuyStep.SIGN_IN else BuyStep.DONE
    }

    override suspend fun restore() {
        // Clearing the old outcome first keeps a stale result from showing while the new restore
        // runs.
        local.update { it.copy(restore = null) }
        val outcome = when (store.restore()) {
            RestoreResult.RESTORED -> RestoreOutcome.RESTORED
            RestoreResult.NOTHING_FOUND -> RestoreOutcome.NOTHING_TO_RESTORE
            RestoreResult.OFFLINE -> RestoreOutcome.OFFLINE
            RestoreResult.NEEDS_SIGN_IN -> RestoreOutcome.NEEDS_SIGN_IN
        }
        local.update { it.copy(restore = outcome) }
    }

    override suspend fun checkFamilyCode(typed: String): FamilyCode.Outcome = when (store.checkFamilyCode(typed)) {
        FamilyCodeResult.ACCEPTED -> FamilyCode.Outcome.Accepted
        FamilyCodeResult.INVALID -> FamilyCode.Outcome.Rejected(FamilyCode.Rejection.INVALID)
        FamilyCodeResult.EXPIRED -> FamilyCode.Outcome.Rejected(FamilyCode.Rejection.EXPIRED)
        FamilyCodeResult.USED -> FamilyCode.Outcome.Rejected(FamilyCode.Rejection.USED)
        FamilyCodeResult.SAME_EDITION -> FamilyCode.Outcome.Rejected(FamilyCode.Rejection.SAME_EDITION)
        // UNAVAILABLE carries a fixed string rather than a rejection reason.
        FamilyCodeResult.UNAVAILABLE -> FamilyCode.Outcome.Unavailable("unavailable")
    }

    override fun clearNotices() {
        store.clearNotice()
        // Resets the restore outcome and link message along with buying, not just the store's
        // notice.
        local.update { Local() }
    }

    /**
     * A null result means the request went through. The locale is read at call time, so a language
     * change applies to the next request.
     */
    override suspend fun requestSignInCode(email: String): String? =
        store.requestSignInCode(email, locale())?.let(::problemKey)

    override suspend fun redeemSignInCode(email: String, code: String): String? =
        store.signIn(email, code)?.let(::problemKey)

    override suspend fun signOut() = store.signOut()

    override suspend fun deleteAccount(): Boolean = store.deleteAccount()

    /**
     * NEEDS_SIGN_IN returns null before local is touched, so any earlier link message stays. Every
     * other result is stored and returned as a key.
     */
    override suspend fun linkPlayPurchase(): String? {
        val key = when (store.linkPlayPurchase()) {
            LinkResult.LINKED -> "storeLinked"
            LinkResult.TAKEN -> "storeLinkTaken"
            LinkResult.NOTHING_TO_LINK -> "storeLinkNothing"
            LinkResult.NEEDS_SIGN_IN -> return null
            LinkResult.OFFLINE -> "storeOffline"
            LinkResult.FAILED -> "purchaseUnavailable"
        }
        local.update { it.copy(link = key) }
        return key
    }

    override suspend fun checkPaymentNow() = store.checkPaymentNow()

    override fun stopWaiting() = store.stopWaiting()

    companion object {
        /** Maps a store notice to the string key shown to the user. */
        fun noticeKey(notice: StoreNotice) = when (notice) {
            StoreNotice.PENDING -> "purchasePending"
            StoreNotice.STORE_ERROR -> "purchaseFailed"
            StoreNotice.PRODUCTS_UNAVAILABLE -> "storeProducts"
            // The same key is used for offline in problemKey and in linkPlayPurchase.
            StoreNotice.OFFLINE -> "storeOffline"
            StoreNotice.NEEDS_SIGN_IN -> "storeNeedsSignIn"
            StoreNotice.SIGNED_OUT -> "storeSignedOut"
            StoreNotice.ALREADY_OWNED -> "storeAlreadyOwned"
            StoreNotice.CHECKOUT -> "storeCheckoutFailed"
            StoreNotice.WEB_NOT_YET -> "storeWebNotYet"
            StoreNotice.WEB_FAMILY_NOT_YET -> "storeWebFamilyNotYet"
            StoreNotice.FAMILY_REFUSED -> "storeFamilyRefused"
            StoreNotice.CODE_EXPIRED -> "storeCodeExpired"
            StoreNotice.CODE_USED -> "storeCodeUsed"
            StoreNotice.CODE_SAME_EDITION -> "storeCodeSameEdition"
            StoreNotice.PAYMENT_TIMED_OUT -> "storeTimedOut"
            StoreNotice.PLAY_FAMILY_REFUSED -> "storePlayFamilyRefused"
            StoreNotice.SIGN_IN_TO_FINISH -> "storeSignInToFinish"
            StoreNotice.LINK_TAKEN -> "storeLinkTaken"
            StoreNotice.CLAIM_REFUSED -> "storeClaimRefused"
            // Shares its key with the FAILED case of linkPlayPurchase.
            StoreNotice.CODE_ISSUE_UNAVAILABLE -> "purchaseUnavailable"
        }

        /** Maps a sign-in problem to the string key shown to the user. */
        fun problemKey(problem: SignInProblem) = when (problem) {
            // Used by both requestSignInCode and redeemSignInCode.
            SignInProblem.INVALID_EMAIL -> "storeEmailInvalid"
            SignInProblem.CODE_INVALID -> "storeCodeWrong"
            SignInProblem.RATE_LIMITED -> "storeRateLimited"
            SignInProblem.MAIL_UNAVAILABLE -> "storeMailUnavailable"
            SignInProblem.OFFLINE -> "storeOffline"
        }
    }
}
