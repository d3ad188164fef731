/*
 * Collects usage signals in a per-run queue and posts them as one JSON array to the configured
 * endpoint. start builds the run state: a daemon single-thread scheduler that calls flush every
 * ten seconds, plus a shutdown hook that flushes once more at exit. stop discards that state along
 * with any queued signals. signal does nothing until start has run. flush takes the whole queue
 * under its lock and sends it without holding the lock; on failure it puts the batch back at the
 * front, but only if the same run is still active and the cap allows.
 */
package com.bradania.submit.desktop

import com.bradania.submit.core.ClientInfo
import com.bradania.submit.core.TelemetrySink
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * A tiny TelemetryDeck sender for the desktop build.
 *
 * It speaks the v2 wire protocol (POST a JSON array to
 * https://nom.telemetrydeck.com/v2/). Signals are queued up to a cap and flushed on a timer
 * and at shutdown. A failed flush puts the batch back for the next one when there is room.
 *
 * @param endpoint The v2 endpoint URL, injectable for tests; defaults to the public one.
 */
class DesktopTelemetryDeck(
    private val client: ClientInfo,
    private val endpoint: String = ENDPOINT,
) : TelemetrySink {

    /**
     * Per-run state with a fresh session ID for each start, so every start/stop cycle reports as a
     * separate session; the queue is guarded by locking on itself.
     */
    private class Running(
        val appId: String,
        val testMode: Boolean,
        val user: String,
        val scheduler: ScheduledExecutorService,
        val hook: Thread,
    ) {
        val session = UUID.randomUUID().toString()
        val queue = ArrayList<JsonObject>()
    }

    /**
     * Volatile because signal and flush read this without the object lock, from caller and
     * scheduler threads.
     */
    @Volatile
    private var running: Running? = null

    @Synchronized
    override fun start(appId: String, testMode: Boolean, user: String) {
        // A second start while running is ignored, keeping the first app ID, mode and user.
        if (running != null) return
        val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "telemetrydeck").apply { isDaemon = true }
        }
        val hook = Thread { flush() }
        // Only the SHA-256 hex digest of the user is kept, and that digest is what clientUser
        // carries.
        val r = Running(appId, testMode, user.sha256(), scheduler, hook)
        running = r
        scheduler.scheduleWithFixedDelay({ flush() }, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS)
        // Registering fails once the JVM is already shutting down; that is ignored, so there is no
        // final flush then.
        runCatching { Runtime.getRuntime().addShutdownHook(hook) }
    }

    @Synchronized
    override fun stop() {
        val r = running ?: return
        // Cleared before shutting the scheduler down, so a flush already in flight sees a
        // different run and does not requeue its batch.
        running = null
        synchronized(r.queue) { r.queue.clear() }
        r.scheduler.shutdownNow()
        runCatching { Runtime.getRuntime().removeShutdownHook(r.hook) }
    }

    override fun signal(name: String, parameters: Map<String, String>) {
        val r = running ?: return
        // Caller parameters override a default with the same key.
        val payload = JsonObject((defaults() + parameters).mapValues { JsonPrimitive(it.value) })
        val entry = JsonObject(
            mapOf(
                "appID" to JsonPrimitive(r.appId),
                "clientUser" to JsonPrimitive(r.user),
                "sessionID" to JsonPrimitive(r.session),
                "type" to JsonPrimitive(name),
                "payload" to payload,
                "isTestMode" to JsonPrimitive(r.testMode.toString()),
                "receivedAt" to JsonPrimitive(
                    Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(),
                ),
            ),
        )
        synchronized(r.queue) {
            // At 500 queued entries, new signals are dropped and older ones kept.
            if (r.queue.size < MAX_QUEUE) r.queue.add(entry)
        }
    }

    /** Sends whatever is queued. Best-effort: the batch is kept and retried when it fails. */
    fun flush() {
        val r = running ?: return
        val batch = synchronized(r.queue) {
            // This return leaves flush itself, since synchronized is inline.
            if (r.queue.isEmpty()) return
            ArrayList(r.queue).also { r.queue.clear() }
        }
        val sent = runCatching {
            val conn = URI(endpoint).toURL().openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(JsonArray(batch).toString().toByteArray()) }
                // An I/O failure throws here and runCatching turns it into false; for example, 503
                // retries while 404 is dropped.
                val code = conn.responseCode
                // 2xx is accepted; 4xx won't improve on retry, so drop those too. Anything else retries.
                code in 200..299 || code in 400..499
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(false)
        if (!sent && running === r) {
            synchronized(r.queue) {
                // The whole batch is dropped if it no longer fits, e.g. 450 newly queued plus 100
                // failed is 550, over the 500 cap.
                if (r.queue.size + batch.size <= MAX_QUEUE) r.queue.addAll(0, batch)
            }
        }
    }

    private fun defaults(): Map<String, String> {
        // The major version is the text before the first dot, e.g. "10.0" gives "10".
        val osVersion = System.getProperty("os.version").orEmpty()
        val locale = Locale.getDefault()
        return mapOf(
            "TelemetryDeck.Device.platform" to when (client.os) {
                "windows" -> "Windows"
                "macos" -> "macOS"
                else -> "Linux"
            },
            "TelemetryDeck.Device.operatingSystem" to
                System.getProperty("os.name").orEmpty(),
            "TelemetryDeck.Device.systemVersion" to osVersion,
            "TelemetryDeck.Device.systemMajorVersion" to osVersion.substringBefore('.'),
            "TelemetryDeck.Device.architecture" to
                System.getProperty("os.arch").orEmpty(),
            "TelemetryDeck.AppInfo.version" to client.version,
            "TelemetryDeck.AppInfo.buildNumber" to client.build,
            "TelemetryDeck.SDK.nameAndVersion" to "BradaniaSubmitDesktop-TelemetryDeck/1",
            "TelemetryDeck.UserPreference.language" to locale.language,
            "TelemetryDeck.UserPreference.region" to locale.country,
        )
    }

    companion object {
        const val ENDPOINT = "https://nom.telemetrydeck.com/v2/"
        private const val FLUSH_SECONDS = 10L
        private const val MAX_QUEUE = 500

        /**
         * Each digest byte becomes two lowercase hex digits, giving 64 characters.
         */
        private fun String.sha256(): String =
            MessageDigest.getInstance("SHA-256").digest(toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
