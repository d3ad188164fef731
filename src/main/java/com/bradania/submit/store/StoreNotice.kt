/*
 * A message the store leaves for the user until it is cleared.
 */
package com.bradania.submit.store

enum class StoreNotice {
    PENDING,
    STORE_ERROR,
    PRODUCTS_UNAVAILABLE,
    OFFLINE,
    NEEDS_SIGN_IN,
    SIGNED_OUT,
    ALREADY_OWNED,
    CHECKOUT,
    WEB_NOT_YET,
    WEB_FAMILY_NOT_YET,
    FAMILY_REFUSED,
    CODE_EXPIRED,
    CODE_USED,
    CODE_SAME_EDITION,
    PAYMENT_TIMED_OUT,
    PLAY_FAMILY_REFUSED,
    SIGN_IN_TO_FINISH,
    LINK_TAKEN,
    CLAIM_REFUSED,
    CODE_ISSUE_UNAVAILABLE,
}
