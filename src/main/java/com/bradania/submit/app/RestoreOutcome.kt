package com.bradania.submit.app

/** The result of asking the store what was already bought. */
enum class RestoreOutcome(val messageKey: String) {
    /**
     * Each messageKey is a lookup key; renaming one breaks its message.
     */
    RESTORED("purchaseRestored"),
    NOTHING_TO_RESTORE("purchaseNothing"),
    OFFLINE("storeOffline"),
    /** Restoring needs a signed-in account. */
    NEEDS_SIGN_IN("storeNeedsSignIn"),
}
