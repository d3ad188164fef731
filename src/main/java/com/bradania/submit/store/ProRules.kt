/*
 * The one place that decides Pro: the debug override first, then a verified licence, then Play
 * purchases on the Play route.
 */
package com.bradania.submit.store

object ProRules {
    fun decide(
        route: PurchaseRoute.Route,
        debugOverride: Boolean,
        verifiedLicence: LicenceVerifier.Verified?,
        playPurchases: List<String>,
    ): ProDecision = when {
        debugOverride -> ProDecision(true, ProSource.DEBUG)
        verifiedLicence != null -> ProDecision(true, ProSource.LICENCE)
        route == PurchaseRoute.Route.PLAY && playPurchases.isNotEmpty() -> ProDecision(true, ProSource.PLAY)
        else -> ProDecision(false, null)
    }
}
