package com.bradania.submit.core

/**
 * TelemetryDeck behind a start/stop switch.
 *
 * Without a valid, allowed app id the toggle never starts the sink (fail
 * closed).
 */
class SubmitTelemetry(
    private val sink: TelemetrySink?,
    appId: String?,
    private val isRelease: Boolean,
    private val sendingEnabled: Boolean,
    private val firstSessionDate: () -> String? = { null },
    private val user: () -> String,
) {
    val appId: String?

    /**
     * Whether the SDK is currently running. Only [apply] changes it.
     */
    var running: Boolean = false
        private set

    init {
        // The SDK goes live only for a well-formed id that passes the release
        // guard; a debug build also accepts an unknown id.
        val wellFormed = ObservabilityConfig.validAppId(appId)
        // The id stays null unless both checks pass. Since apply never starts without an id, a
        // rejected id cannot be switched on later.
        this.appId = if (wellFormed != null &&
            TelemetryDeckAppIdGuard.mayStart(TelemetryDeckAppIdGuard.verdict(wellFormed), isRelease)
        ) {
            wellFormed
        } else {
            null
        }
    }

    /**
     * Start or stop the SDK to match [allowed].
     */
    @Synchronized
    fun apply(allowed: Boolean) {
        val id = appId
        val s = sink
        // All four must hold to start. Losing any one of them while running stops the SDK.
        if (allowed && sendingEnabled && id != null && s != null) {
            // Repeated apply(true) calls leave a running SDK alone, so start is not called again
            // until a stop. After a failed start, the next apply(true) tries again.
            if (!running) {
                // Only a start that worked marks the SDK as running.
                val started = runCatching { s.start(id, testMode = !isRelease, user = user()) }
                if (started.isSuccess) {
                    running = true
                }
            }
        } else if (running) {
            // A failing stop must not escape; the SDK counts as stopped either way.
            runCatching { s?.stop() }
            running = false
        }
    }

    /** Sends an app signal under [PREFIX]. */
    fun signal(name: String, parameters: Map<String, String>) = send("$PREFIX$name", parameters)

    /**
     * The store's own telemetry, exactly two signals:
     * - `purchase.completed` (`product`, `pro` when missing);
     * - `purchase.restored` (`found` = true | false).
     * Any other store event is ignored.
     */
    fun store(name: String, parameters: Map<String, String>) {
        // Incoming store names are capitalised, and outgoing ones are lower case with the prefix,
        // e.g. "Submit.purchase.restored". Only "yes" or "true" count as found.
        when (name) {
            "Purchase.completed" ->
                signal("purchase.completed", mapOf("product" to (parameters["product"] ?: "pro")))
            "Purchase.restored" ->
                signal(
                    "purchase.restored",
                    mapOf("found" to if (parameters["found"] in setOf("yes", "true")) "true" else "false"),
                )
            else -> Unit
        }
    }

    /**
     * Sends TelemetryDeck's reserved signal for a newly detected install.
     */
    fun newInstall() = send(NEW_INSTALL, emptyMap())

    // Reserved names such as NEW_INSTALL come straight here, so they carry no PREFIX.
    private fun send(type: String, parameters: Map<String, String>) {
        // Nothing leaves unless the SDK is running.
        if (!running) return
        // A failing date read or sink call costs the signal, never the caller.
        runCatching {
            // The date is read for every signal, so one that appears later is attached from then
            // on. It replaces any caller parameter with the same key.
            val day = firstSessionDate()
            sink?.signal(
                type,
                if (day == null) parameters
                else parameters + (FIRST_SESSION_DATE to day),
            )
        }
    }

    companion object {
        /** The prefix every app signal carries. */
        const val PREFIX = "Submit."

        /**
         * The parameter key for the date of this install's first session.
         */
        const val FIRST_SESSION_DATE = "TelemetryDeck.Acquisition.firstSessionDate"

        /**
         * TelemetryDeck's reserved signal for a newly detected install.
         */
        const val NEW_INSTALL = "TelemetryDeck.Acquisition.newInstallDetected"

        /**
         * The analytics gate. Sharing flows only when sending is enabled, the
         * user's switch is on, and the start has passed.
         */
        fun sharingAllowed(sendingEnabled: Boolean, switchOn: Boolean, startPassed: Boolean): Boolean =
            sendingEnabled && switchOn && startPassed
    }
}
