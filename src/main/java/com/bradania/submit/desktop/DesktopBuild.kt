/*
 * Holds compile-time constants for version, build, observability identifiers and the observability
 * debug flag.
 */
package com.bradania.submit.desktop

object DesktopBuild {
    const val VERSION = "1.0.0"
    const val BUILD = "1"
    const val TELEMETRYDECK_APP_ID = "TELEMETRYDECK_APP_ID_PLACEHOLDER"
    const val SENTRY_DSN = "https://public-key-placeholder@sentry.example/0"
    const val OBSERVABILITY_DEBUG = false
}
