/*
 * Holds client platform details and formats them into a header string; the companion reduces a
 * desktop OS name to one of three platform labels.
 */
package com.bradania.submit.core

/** Client OS, app version, build id and architecture. */
data class ClientInfo(
    val os: String,
    val version: String,
    val build: String,
    val arch: String = "",
) {
    /** "platform/version (build)". */
    val header: String get() = "${AppUpdate.platform(os)}/$version ($build)"

    companion object {
        fun desktopOs(osName: String): String {
            val name = osName.lowercase()
            // The mac check must come first because "darwin" contains "win"; any other name,
            // including an empty one, maps to "linux".
            return when {
                "mac" in name || "darwin" in name -> "macos"
                "win" in name -> "windows"
                else -> "linux"
            }
        }
    }
}
