/*
 * Where a purchase is made: the vendor's web checkout or Google Play.
 */
package com.bradania.submit.store

object PurchaseRoute {
    enum class Route { WEB, PLAY }
}
