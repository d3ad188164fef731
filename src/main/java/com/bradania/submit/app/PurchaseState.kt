package com.bradania.submit.app

/**
 * Immutable snapshot the UI renders. Update it by copy() so StateFlow emits; a copy equal to the
 * current value is not re-emitted. offersLink is computed on each read, so it always follows
 * channel, sign-in and Play flags.
 */
data class PurchaseState(
    val channel: PurchaseChannel,
    val isPro: Boolean = false,
    val ownsPro: Boolean = false,
    /** productId → localized price ("US$19.99", "R$ 99,99"). */
    val prices: Map<String, String> = emptyMap(),
    val offersFamilyPrice: Boolean = false,
    val offersCodeLine: Boolean = false,
    val productsUnavailable: Boolean = false,
    val activity: PurchaseActivity? = null,
    val notice: String? = null,
    val restoreOutcome: RestoreOutcome? = null,
    /** Account email; null when signed out. */
    val signedInEmail: String? = null,
    /** Checkout returned before the payment cleared. */
    val pendingPayment: Boolean = false,
    /** Pro comes from Play. */
    val proFromPlay: Boolean = false,
    /** A Play purchase exists that can be linked to the account. */
    val linkablePlayPurchase: Boolean = false,
    /** Result of a link attempt. */
    val linkMessage: String? = null,
) {
    /**
     * Only on Play: offered for a linkable Play purchase, or for Pro from Play
     * while signed out.
     */
    val offersLink: Boolean
        get() = channel == PurchaseChannel.PLAY &&
            (linkablePlayPurchase || (proFromPlay && signedInEmail == null))
}
