package com.bradania.submit.core

/**
 * Ensures a release build can only start Sentry against the expected
 * project; the check is a SHA-256 of the normalized DSN ([project]).
 */
object SentryDsnGuard {
    /** SHA-256 of [project] for the expected DSN. */
    const val EXPECTED_PROJECT_DIGEST =
        "54a4e5f4c4d348e3aad3533b3a81822a99d1be1fb475c4a9c148957e93078eed"

    /**
     * The normalized endpoint: no whitespace, no scheme, no user info,
     * no trailing slashes, lowercase.
     */
    fun project(dsn: String): String {
        var normalized = dsn.filterNot(Char::isWhitespace)
        // The scheme goes first because its "//" contains '/', which would stop the user-info
        // pattern from matching.
        normalized = normalized.replace(Regex("""^[A-Za-z]+://"""), "")
        // Removes text up to the first '@' only if no '/' comes before it.
        normalized = normalized.replace(Regex("""^[^@/]*@"""), "")
        normalized = normalized.replace(Regex("""/+$"""), "")
        return normalized.lowercase()
    }

    fun isSubmits(dsn: String): Boolean = sha256(project(dsn)) == EXPECTED_PROJECT_DIGEST

    /**
     * Release builds must use the expected project; other builds always may start.
     */
    fun mayStart(dsn: String, isRelease: Boolean): Boolean = !isRelease || isSubmits(dsn)
}
