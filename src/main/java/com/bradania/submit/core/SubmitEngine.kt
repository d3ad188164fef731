package com.bradania.submit.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The submit engine as the app sees it: every call is handed to the one
 * submit-core.js script, which is loaded lazily through [load] and driven only
 * from inside [lock], so calls never overlap.
 */
class SubmitEngine(
    private val limit: Long = TEXT_LIMIT,
    private val load: suspend () -> SubmitScript,
) : AutoCloseable {

    /** What checking looks like from out here. */
    sealed interface Outcome {
        data class Checked(val result: CheckResult) : Outcome

        data class TooLarge(val bytes: Long) : Outcome

        data object Unreadable : Outcome
    }

    private val lock = Mutex()

    private var script: SubmitScript? = null

    /**
     * The loaded script. Loads it once and rejects (and closes) a script whose
     * api is not [API].
     */
    private suspend fun core(): SubmitScript =
        lock.withLock { script ?: load().also { made ->
            val api = (made.value("api") as? Number)?.toInt()
            // A mismatched script is closed and never stored, so the next call loads it again and
            // fails again.
            if (api != API) {
                made.close()
                error("submit-core.js is api $api, not $API")
            }
            script = made
        } }

    /** The size ceiling is honoured on the text, not the zip that carries it here. */
    suspend fun check(data: ByteArray, language: String): Outcome {
        // A zip whose text size cannot be read stops here, before the script is ever loaded.
        val bytes = ZipSizes.textSize(data) ?: return Outcome.Unreadable
        // A text exactly at the limit still passes. With the default limit that is 12 × 1024 ×
        // 1024 = 12,582,912 bytes.
        if (bytes > limit) return Outcome.TooLarge(bytes)
        val json = core().call("inspect", data, language) as? String
            ?: return Outcome.Unreadable
        // Failure's ok defaults to true, so an answer without an "ok" field counts as a result.
        // Only an explicit false makes the archive unreadable.
        val failure = runCatching { JSON.decodeFromString<Failure>(json) }.getOrNull()
        if (failure != null && !failure.ok) return Outcome.Unreadable
        return Outcome.Checked(JSON.decodeFromString<CheckResult>(json))
    }

    suspend fun identity(names: List<String>): IdentityResult? {
        val json = JSON.encodeToString(ListSerializer(String.serializer()), names)
        val answer = core().call("identity", json) as? String ?: return null
        // A null answer gives null, but an answer that does not decode throws.
        return JSON.decodeFromString<IdentityResult>(answer)
    }

    /** One paragraph's text; null when the engine gives no text for it. */
    suspend fun paragraph(index: Int): String? =
        core().call("paragraph", index) as? String

    /**
     * Rewrite the archive with the user's choices. Message kinds, nothing more:
     * words and none map to their own outcomes, anything else is a failure.
     */
    suspend fun copy(choices: CopyChoices): CopyOutcome =
        copyOutcome(
            core().call("copy", JSON.encodeToString<CopyChoices>(choices)) as? String
                ?: return CopyOutcome.Failed,
        )

    /** The bytes the last [copy] produced; null when the engine hands back none. */
    suspend fun takeCopy(): ByteArray? =
        core().call("takeCopy") as? ByteArray

    /** The engine's language for a tag, "en" when it answers nothing. */
    suspend fun language(tag: String): String =
        core().call("languageFor", tag) as? String ?: "en"

    /** The whole word table for a language; a null answer is a failure. */
    suspend fun words(language: String): Map<String, String> {
        val json = core().call("strings", language) as? String
            ?: error("strings returned null")
        return JSON.decodeFromString(MapSerializer(String.serializer(), String.serializer()), json)
    }

    override fun close() {
        // A later call after close loads a fresh script through load.
        script?.close()
        script = null
    }

    @Serializable
    private data class Failure(val ok: Boolean = true)

    @Serializable
    private data class CopyAnswer(
        val ok: Boolean = false,
        val report: CopyReport? = null,
        val error: String? = null,
    )

    companion object {
        /** The contract version this app was written against. */
        const val API = 2

        /** The ceiling a reviewed archive's text may lay claim to. */
        const val TEXT_LIMIT = 12L * 1024L * 1024L

        /**
         * ignoreUnknownKeys lets the script add fields without breaking decoding. encodeDefaults
         * sends every CopyChoices field, even ones left at their defaults.
         */
        internal val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * The exported copy() answer as an outcome. An answer that is not the
         * contract's own shape is a failure, not a crash.
         */
        fun copyOutcome(json: String): CopyOutcome {
            val answer = runCatching { JSON.decodeFromString<CopyAnswer>(json) }.getOrNull()
                ?: return CopyOutcome.Failed
            // ok without a report is not a success. It falls through to the error kind, and a
            // missing error kind is a failure.
            if (answer.ok && answer.report != null) return CopyOutcome.Made(answer.report)
            return when (answer.error) {
                "words" -> CopyOutcome.Words
                "none" -> CopyOutcome.NothingChosen
                else -> CopyOutcome.Failed
            }
        }
    }

}
