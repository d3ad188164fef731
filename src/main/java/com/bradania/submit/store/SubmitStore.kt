/*
 * Declares the store's contract: state and isPro are observed, while purchases, restores, linking,
 * family codes, payment checks and email sign-in run as suspend calls returning typed results.
 */
package com.bradania.submit.store

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface SubmitStore {
    /**
     * A StateFlow always holds a value, so collectors receive the latest StoreState at once.
     */
    val state: StateFlow<StoreState>
    val isPro: Flow<Boolean>

    fun start()

    /** On return to the foreground. */
    suspend fun resumed()

    /** Re-query live offers and prices. */
    suspend fun refreshOffers()

    suspend fun buy(offer: Offer): BuyResult

    suspend fun linkPlayPurchase(): LinkResult

    suspend fun restore(): RestoreResult

    /** Check a typed family code. */
    suspend fun checkFamilyCode(typed: String): FamilyCodeResult

    /** One immediate payment status check. */
    suspend fun checkPaymentNow()

    /** Stop waiting on a pending payment / family claim / unclaimed code. */
    fun stopWaiting()

    fun clearNotice()

    /** Null means the code went out. */
    suspend fun requestSignInCode(email: String, locale: String): SignInProblem?

    /** Null means signed in. */
    suspend fun signIn(email: String, code: String): SignInProblem?

    suspend fun signOut()

    suspend fun deleteAccount(): Boolean

    /**
     * Null means no code was issued.
     */
    suspend fun issueFamilyCode(): IssuedCode?
}
