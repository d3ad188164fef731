package com.bradania.submit.ui

/**
 * The public site's pages. A locale without its own privacy page falls back
 * to the default page.
 */
object Site {
    const val TERMS = "https://app-site.example/terms"
    /**
     * Codes must match exactly. Any other region or case variant gets the default page.
     */
    private val PRIVACY_LOCALES = setOf(
        "ar", "da", "de", "en", "es", "fr", "hi", "id", "it", "ja", "ko",
        "nl", "pl", "pt-BR", "pt-PT", "ru", "sv", "tr", "zh-Hans", "zh-Hant",
    )
    const val CONTACT = "mailto:support@app-site.example"

    /** Unknown languages get the default page; "no" is served as "nb". */
    fun privacyPolicy(language: String): String {
        // "nb" gets its own page even though it is not in the set.
        val code = if (language == "no") "nb" else language
        return if (code in PRIVACY_LOCALES || code == "nb")
            "https://app-site.example/legal/privacy-$code.html"
        else "https://app-site.example/legal/privacy.html"
    }

    /** Word page: English at the root, other languages under their own path. */
    fun word(language: String): String {
        // An unlisted language uses its own code as the path, so "fr" gives fr/word/.
        val prefix = mapOf("en" to "", "pt-BR" to "pt/", "pt-PT" to "pt-pt/",
            "zh-Hans" to "zh-hans/", "zh-Hant" to "zh-hant/")
            .getOrDefault(language, "$language/")
        return "https://app-site.example/${prefix}word/"
    }
}
