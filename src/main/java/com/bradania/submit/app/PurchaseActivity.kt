package com.bradania.submit.app

// ── Where a purchase stands now ─────────────

sealed interface PurchaseActivity {
    /** A buy round-trip running for one product. */
    data class Buying(val product: String) : PurchaseActivity
    /** Asking the store what was already bought. */
    data object Restoring : PurchaseActivity
    /** Checkout returned before the payment cleared; waiting for the confirmation. */
    data object AwaitingPayment : PurchaseActivity
}
