/*
 * Starts or stops Sentry crash reporting to match the consent flag passed to apply. A DSN counts
 * only if ObservabilityConfig.validDsn accepts the build's DSN and SentryDsnGuard.mayStart allows
 * it for this release mode. isReady records whether Sentry is running, so repeated calls with the
 * same input change nothing.
 */
package com.bradania.submit.desktop

import com.bradania.submit.core.ClientInfo
import com.bradania.submit.core.ObservabilityConfig
import com.bradania.submit.core.SentryDsnGuard
import com.bradania.submit.sentry.SentryScrubber
import com.bradania.submit.ui.CrashReporting
import io.sentry.Sentry

class DesktopCrashReporting(
    private val client: ClientInfo,
    private val isRelease: Boolean,
    private val debug: Boolean,
) : CrashReporting {
    @Volatile
    var isReady = false
        private set

    /**
     * Synchronized so two calls cannot both pass the isReady check and initialize twice.
     */
    @Synchronized
    override fun apply(allowed: Boolean) {
        val dsn = ObservabilityConfig.validDsn(DesktopBuild.SENTRY_DSN)
            ?.takeIf { SentryDsnGuard.mayStart(it, isRelease) }
        // If init throws, isReady stays false and a later call tries again.
        if (allowed && dsn != null && !isReady) {
            try {
                Sentry.init { options ->
                    SentryScrubber.configure(
                        options,
                        dsn,
                        "com.bradania.submit@${client.version}+${client.build}",
                        if (isRelease) "production" else "debug",
                        debug,
                    )
                    options.setTag("platform", "desktop")
                    options.setTag("os", client.os)
                }
                isReady = true
            } catch (e: Throwable) {
                // Keep reporting disabled if initialization fails.
            }
        } else if ((!allowed || dsn == null) && isReady) {
            try {
                Sentry.close()
            } catch (e: Throwable) {
            } finally {
                isReady = false
            }
        }
    }
}
