package com.bradania.submit.core

/**
 * The live-ingest guard: a release build starts only for the expected app id,
 * recognised by its digest; ids of other products never start.
 */
object TelemetryDeckAppIdGuard {

    /**
     * The digest of the expected app id.
     */
    const val EXPECTED_DIGEST =
        "b25487d0173f060b39ff4af19e96a6885fe28268df3057b348d5c34029b79a04"

    /** Digests of app ids that belong to other products. */
    val OTHER_DIGESTS = listOf(
        "582a21398308b5658062a2781678142e94a618ce2cacc9845d2f30f34587638e",
        "61f941e3d4c0bde98de7d5540b773b9391f92c491bd921e1708a725c1502c980",
        "38eef6b5973ee4e5b51d999f694fe86e25eaa9f79d722b6c440e4533d1dc49f2",
        "2f77b65b610c80f11a690d107abf48046b6a0b4b921a41d6404b9b1c024f4ce4",
        "9d20f20ba18444331d0ac0135d92a3232d8f95911e70c2ea44c417ae7e162866",
        "24ac2ce39bf0f81c8176e47c067dd968ed3a3423286b6231765c870f9e240e5a",
        "eaccd402851c3eea17191d168b2d607fb574559e76d5ad340c5a1aeb7378ce7b",
        "76843880dcb0db73bf4cf18c6295ff5a6f19b24a3e4a81a54b732a92c6d71b69",
        "38c5c18713f822a56a7e704655ced8f876d621fba38f6874177894c714b1d691",
    )

    enum class Verdict {
        MISSING,
        EXPECTED,
        OTHER_PRODUCT,
        UNKNOWN,
    }

    fun verdict(appId: String?): Verdict {
        // Null, or an id that fails validation after whitespace is removed and letters are
        // upper-cased, counts as MISSING. Ids that differ only in case or spacing share one
        // digest.
        val id = ObservabilityConfig.validAppId(appId?.let(::normalize)) ?: return Verdict.MISSING
        return when (digest(id)) {
            EXPECTED_DIGEST -> Verdict.EXPECTED
            in OTHER_DIGESTS -> Verdict.OTHER_PRODUCT
            else -> Verdict.UNKNOWN
        }
    }

    /** Production fails closed; a debug build also starts for an unknown id. */
    fun mayStart(verdict: Verdict, isRelease: Boolean): Boolean =
        when (verdict) {
            Verdict.EXPECTED -> true
            Verdict.MISSING, Verdict.OTHER_PRODUCT -> false
            // In a debug build an unknown id still starts, and SubmitTelemetry then sends in test
            // mode.
            Verdict.UNKNOWN -> !isRelease
        }

    fun normalize(appId: String): String =
        appId.filterNot(Char::isWhitespace).uppercase()

    /**
     * Normalising here keeps direct calls consistent. normalize gives the same result when applied
     * twice, so verdict's earlier pass changes nothing.
     */
    fun digest(appId: String): String = sha256(normalize(appId))
}
