/*
 * What one buy call came to.
 */
package com.bradania.submit.store

enum class BuyResult { AWAITING_PAYMENT, NEEDS_SIGN_IN, ALREADY_OWNED, FAILED }
