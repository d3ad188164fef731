package com.bradania.submit.core

import com.bradania.submit.desktop.DesktopBuild
import com.bradania.submit.sentry.SentryScrubber
import io.sentry.SentryEvent
import io.sentry.protocol.Message
import io.sentry.protocol.User
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Usage sharing starts and stops with the switch, only once the start is passed. */
class UsageSharingTest {

    private class Sink : TelemetrySink {
        val sent = mutableListOf<String>()
        var started = false
        override fun start(appId: String, testMode: Boolean, user: String) { started = true }
        override fun stop() { started = false }
        override fun signal(name: String, parameters: Map<String, String>) { sent += name }
    }

    @Test
    fun `signals flow only while the switch is on and the start is passed`() {
        val sink = Sink()
        val telemetry = SubmitTelemetry(sink, "0B5A1C2E-3D4F-4A5B-8C6D-7E8F9A0B1C2D", false, true) { "user" }
        val sharing = { on: Boolean, passed: Boolean ->
            telemetry.apply(SubmitTelemetry.sharingAllowed(true, on, passed))
            SubmitSignals(telemetry::signal).launched()
        }
        sharing(true, false)
        sharing(true, true)
        sharing(false, true)
        assertEquals(listOf("Submit.launched"), sink.sent)
        assertFalse(sink.started)
        // The build's placeholder id never starts sending.
        assertNull(SubmitTelemetry(sink, DesktopBuild.TELEMETRYDECK_APP_ID, false, true) { "user" }.appId)
    }

    @Test
    fun `crash reports leave without the user, the machine and the home folder`() {
        val event = SentryEvent(IllegalStateException("cannot read /home/alex/thesis.docx"))
        event.user = User().apply { email = "alex@uni.example" }
        event.serverName = "alex-laptop"
        event.message = Message().apply { formatted = "open /home/alex/thesis.docx" }
        val scrubbed = SentryScrubber.scrub(event, "/home/alex")
        assertNull(scrubbed.user)
        assertNull(scrubbed.serverName)
        assertEquals("open ~/thesis.docx", scrubbed.message?.formatted)
    }
}
