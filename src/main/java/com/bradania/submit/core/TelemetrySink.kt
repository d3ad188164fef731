package com.bradania.submit.core

/**
 * The seam between [SubmitTelemetry] (the gate) and the TelemetryDeck client.
 */
interface TelemetrySink {
    /**
     * SubmitTelemetry catches any exception thrown by these three calls.
     */
    fun start(appId: String, testMode: Boolean, user: String)

    fun stop()

    fun signal(name: String, parameters: Map<String, String>)
}
