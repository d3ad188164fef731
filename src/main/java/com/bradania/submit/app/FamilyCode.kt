package com.bradania.submit.app

/**
 * Shape checks, display helpers and the meaning of the server's refusal
 * reasons for Family licence codes. Only the server accepts a code; here a
 * code is only checked for its form.
 */
object FamilyCode {

    /**
     * Crockford's base 32: it leaves out the letters that are easily mistaken
     * for others, so there is no `I`, `L`, `O` or `U`.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    /**
     * Counts characters after normalizing, so hyphens and spaces are excluded; display groups them
     * 4-4-2.
     */
    const val LENGTH = 10

    sealed interface Outcome {
        data object Accepted : Outcome
        data class Rejected(val rejection: Rejection) : Outcome
        /** The code is well formed but could not be checked. */
        data class Unavailable(val cause: String) : Outcome
    }

    enum class Rejection { INVALID, EXPIRED, USED, SAME_EDITION }

    /** Uppercase, de-hyphenated, and forgiving of the lookalikes a human invents. */
    fun normalized(input: String): String = buildString {
        // Uppercasing first lets lowercase lookalikes fold too: "o-il" becomes "011". A U passes
        // through unchanged and is then rejected by canonical.
        for (c in input.uppercase()) when (c) {
            '-', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2212', ' ', '\u3000', '\n', '\r', '\t' -> Unit
            'I', 'L' -> append('1')
            'O' -> append('0')
            else -> append(c)
        }
    }

    /** The canonical form, or null when this is not the shape of a code at all. */
    fun canonical(input: String): String? {
        val n = normalized(input)
        // Length is checked after normalizing: "abcd-efgh-jk" is 12 characters typed but becomes
        // "ABCDEFGHJK" and passes.
        if (n.length != LENGTH || n.any { it !in ALPHABET }) return null
        return n
    }

    /** Grouped 4-4-2 for reading, or the input unchanged when it is not a code. */
    fun display(input: String): String =
        canonical(input)?.let { "${it.substring(0, 4)}-${it.substring(4, 8)}-${it.substring(8)}" } ?: input

    /**
     * Server refusal reasons the user is not told about: they own Pro already, or no family
     * price is offered at all, so there is no code to ask for.
     */
    val SILENT_REASONS = setOf("already_owned", "no_upgrade")

    /** What a server refusal reason means for the code; an unknown reason counts as invalid. */
    fun rejection(reason: String?): Rejection = when (reason) {
        "code_expired" -> Rejection.EXPIRED
        "family_purchase_used", "family_purchase_revoked" -> Rejection.USED
        "code_same_edition" -> Rejection.SAME_EDITION
        else -> Rejection.INVALID
    }

    /** The word a refusal is measured under: one of the rejections, never the server's own text. */
    fun reportedReason(reason: String?): String = rejection(reason).name.lowercase()

    /** The message key that explains an outcome. */
    fun messageKey(outcome: Outcome): String = when (outcome) {
        Outcome.Accepted -> "storeCodeAccepted"
        is Outcome.Rejected -> when (outcome.rejection) {
            Rejection.INVALID -> "storeCodeInvalid"
            Rejection.EXPIRED -> "storeCodeExpired"
            Rejection.USED -> "storeCodeUsed"
            Rejection.SAME_EDITION -> "storeCodeSameEdition"
        }
        is Outcome.Unavailable -> "storeCodeUnavailable"
    }
}
