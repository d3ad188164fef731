/*
 * The two things on sale: Pro, and Pro at the family price.
 */
package com.bradania.submit.store

/** [analyticsName] is the name the product is reported under, as SubmitProduct.analyticsName names it. */
enum class Offer(val analyticsName: String) {
    PRO("pro"),
    PRO_FAMILY("pro_bradania"),
}
