package com.bradania.submit.app

/** The two purchasable products — and the one place that names them. */
object SubmitProduct {
    const val PRO = "com.bradania.submit.pro"
    /**
     * analyticsName reports UPGRADE as pro_bradania and every other string, unknown ones included,
     * as pro.
     */
    const val UPGRADE = "com.bradania.submit.upgrade"

    /** The direct channel's headline amounts. */
    const val DIRECT_PRICE = "US$19.99"
    const val DIRECT_FAMILY_PRICE = "US$9.99"

    /** The name a product is reported under in analytics. */
    fun analyticsName(product: String): String =
        if (product == UPGRADE) "pro_bradania" else "pro"
}
