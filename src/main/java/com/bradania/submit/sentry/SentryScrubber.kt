package com.bradania.submit.sentry

import io.sentry.SentryEvent
import io.sentry.SentryOptions

/** Sentry's options for this app, and the scrubbing of personal data from every event. */
object SentryScrubber {

    fun configure(options: SentryOptions, dsn: String, release: String, environment: String, debug: Boolean) {
        options.dsn = dsn
        options.release = release
        options.environment = environment
        options.setDebug(debug)
        options.isSendDefaultPii = false
        options.setBeforeSend { event, _ -> scrub(event, System.getProperty("user.home").orEmpty()) }
    }

    /** Drops who and where the event came from, and the user's home folder from its texts. */
    fun scrub(event: SentryEvent, home: String): SentryEvent {
        event.user = null
        event.serverName = null
        event.request = null
        event.breadcrumbs = null
        val hide = { text: String? -> if (home.length > 1) text?.replace(home, "~") else text }
        event.message?.let { it.formatted = hide(it.formatted); it.message = hide(it.message) }
        event.exceptions?.forEach { it.value = hide(it.value) }
        return event
    }
}
