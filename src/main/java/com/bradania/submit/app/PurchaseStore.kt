package com.bradania.submit.app

import kotlinx.coroutines.flow.StateFlow

/** Payments behind one interface; the UI talks only to this store. */
interface PurchaseStore {
    /**
     * The UI reads everything from this flow, including restore results, which arrive in
     * restoreOutcome rather than as a return value.
     */
    val state: StateFlow<PurchaseState>

    /** Prices, entitlement and family availability. */
    suspend fun refreshOffers()

    /**
     * Start the checkout for one product. `SIGN_IN` means the caller has to
     * sign in first; `DONE` means the buy step finished.
     */
    suspend fun buy(product: String): BuyStep

    /**
     * On SIGN_IN the caller signs in, then calls buy again for the same product.
     */
    enum class BuyStep { DONE, SIGN_IN }

    /** Ask the store what was already bought; the result lands in `restoreOutcome`. */
    suspend fun restore()

    /** Check a family code against the store. */
    suspend fun checkFamilyCode(typed: String): FamilyCode.Outcome

    /**
     * Not suspending, so UI code can call it without a coroutine.
     */
    fun clearNotices()

    // ── Accounts ───────────────────────────

    /** Request a sign-in code for [email]; a message key on failure, null once sent. */
    suspend fun requestSignInCode(email: String): String?

    /** Redeem the mailed [code] for [email]; a message key on failure, null once signed in. */
    suspend fun redeemSignInCode(email: String, code: String): String?

    /** Sign the account out. */
    suspend fun signOut()

    /** Delete the account. */
    suspend fun deleteAccount(): Boolean

    /** Link a Play purchase to this account. */
    suspend fun linkPlayPurchase(): String?

    /** Re-check a pending payment now. */
    suspend fun checkPaymentNow()

    /** Leave the waiting state. */
    fun stopWaiting()
}
