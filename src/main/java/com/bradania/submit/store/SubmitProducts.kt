/*
 * Fixed package name, Play product identifiers and displayed web price strings, kept as constants.
 */
package com.bradania.submit.store

object SubmitProducts {
    const val PACKAGE = "com.bradania.submit"

    // Android (Play-listed).
    const val PLAY_PRO = "com.bradania.submit.pro"
    const val PLAY_UPGRADE = "com.bradania.submit.upgrade"
    /**
     * Both Play identifiers, Pro first.
     */
    val PLAY_PRODUCTS = listOf(PLAY_PRO, PLAY_UPGRADE)

    const val WEB_PRICE = "US$19.99"
    const val WEB_FAMILY_PRICE = "US$9.99"
}
