package com.bradania.submit.core

import java.io.IOException
import java.net.URI

// Submit app update target: platform name, endpoint, store fallback, URL
// policy and the fetch of the update check.
// On-site builds (Windows/Mac/Linux) resolve /download/<os>/submit from the
// site; android ships via Google Play.
object AppUpdate {
    const val BRADANIA = "https://vendor.example"
    private const val DOWNLOAD = "$BRADANIA/download/"
    const val PACKAGE = "com.bradania.submit"
    const val PLAY =
        "https://play.google.com/store/apps/details?id=com.bradania.submit"
    // Concrete on-site assets, used when the check itself is unreachable.
    const val ANDROID_DOWNLOAD = DOWNLOAD + "android/submit"
    const val WINDOWS_DOWNLOAD = DOWNLOAD + "windows/submit"
    const val MAC_DOWNLOAD = DOWNLOAD + "mac/submit"
    const val MAC_INTEL_DOWNLOAD = MAC_DOWNLOAD + "/intel"
    const val LINUX_DOWNLOAD = DOWNLOAD + "linux/submit"

    /**
     * For example, platform("macos") gives "submit-macos".
     */
    fun platform(os: String): String = "submit-$os"

    // Endpoint accepts an optional trailing slash; trim it to avoid //api.
    fun endpoint(apiBase: String): String = "${apiBase.trimEnd('/')}/api/app-update"

    // Fallback when the site offers no download: android -> Play; desktops ->
    // concrete download asset; an unknown platform only gets the site root.
    fun storeUrl(os: String, arch: String = ""): String = when (os) {
        "android" -> PLAY
        "windows" -> WINDOWS_DOWNLOAD
        "macos" -> if (arch == "x86_64" || arch == "amd64") MAC_INTEL_DOWNLOAD else MAC_DOWNLOAD
        "linux" -> LINUX_DOWNLOAD
        else -> "$BRADANIA/"
    }

    fun target(url: String?, os: String, sideload: Boolean, arch: String = ""): String {
        // A null URL, or one this platform may not open, falls back to storeUrl. The sideload
        // rewrite below runs after that fallback, so a sideloaded android build whose fallback is
        // PLAY also ends on ANDROID_DOWNLOAD.
        val chosen = (url?.takeIf { opens(it, os, sideload) } ?: storeUrl(os, arch))
        // A sideloaded build must never land on the store: a Play target
        // resolves to the android download instead.
        return if (sideload && isPlay(chosen)) ANDROID_DOWNLOAD else chosen
    }

    // What a platform may open: only its install surface, never an arbitrary
    // fetched URL.
    fun opens(url: String, os: String, sideload: Boolean): Boolean = when (os) {
        // Android opens the Play store URL; the sideload build also opens
        // https URLs on the site host.
        "android" -> isPlay(url) || (sideload && isHttpsOn(url, "vendor.example"))
        // Desktops: any https URL on the site host.
        else -> isHttpsOn(url, "vendor.example")
    }

    // play.google.com, or the market:// scheme.
    private fun isPlay(url: String): Boolean {
        val uri = parse(url) ?: return false
        // A market: URI passes on its scheme alone, whatever follows it.
        return uri.scheme.equals("market", ignoreCase = true) || isHttpsOn(url, "play.google.com")
    }

    // Strict: https, exact host, no userinfo, default port, no whitespace.
    private fun isHttpsOn(url: String, host: String): Boolean {
        val uri = parse(url) ?: return false
        // port must be -1, so even an explicit :443 is rejected. host is null for opaque URIs such
        // as mailto:, and a null host never equals the wanted one.
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            uri.port == -1 &&
            uri.host.equals(host, ignoreCase = true)
    }

    // Any whitespace or a malformed URI yields null.
    private fun parse(url: String): URI? =
        if (url.any { it.isWhitespace() }) null
        else runCatching { URI(url) }.getOrNull()

    // A failed check is benign: null on non-200 or IOException.
    fun source(http: Http, endpoint: String, client: ClientInfo): suspend () -> String? = {
        try {
            val resp = http.send(
                "GET",
                endpoint,
                mapOf(
                    "Accept" to "application/json",
                    "X-Bradania-Client" to client.header,
                ),
            )
            // Any status other than 200, including 204 or 304, counts as no update info; the body
            // is decoded as UTF-8.
            if (resp.status == 200) resp.body.decodeToString() else null
        } catch (_: IOException) {
            // Only IOException is absorbed; other exceptions from send reach the caller.
            null
        }
    }
}
