/*
 * Holds one immutable snapshot of the store's Pro status, prices, account and waiting flags, which
 * SubmitStore publishes through its state flow.
 */
package com.bradania.submit.store

/**
 * Only route lacks a default, so a new snapshot starts as Free with no prices, account, activity
 * or notice.
 */
data class StoreState(
    val route: PurchaseRoute.Route,
    val isPro: Boolean = false,
    /** Who granted Pro. Null while Free. */
    val proSource: ProSource? = null,
    val prices: Map<Offer, String> = emptyMap(),
    val offersFamilyPrice: Boolean = false,
    val offersCodeLine: Boolean = false,
    val familyVia: String? = null,
    val activity: StoreActivity? = null,
    val pendingPayment: Boolean = false,
    val familyClaimPending: Boolean = false,
    val unclaimedNeedsSignIn: Boolean = false,
    val linkablePlayPurchase: Boolean = false,
    val account: SignedInAccount? = null,
    val buyAfterSignIn: Offer? = null,
    val productsUnavailable: Boolean = false,
    val notice: StoreNotice? = null,
)
