package com.bradania.submit.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * What the update manifest says for one platform (e.g. "submit-linux"). The manifest is a JSON
 * object keyed by platform name.
 */
@Serializable
data class AppUpdateInfo(
    val latestVersion: String? = null,
    val latestBuild: Int? = null,
    val minimumVersion: String? = null,
    val minimumBuild: Int? = null,
    val url: String? = null,
    /** Message by language code. */
    val messages: Map<String, String> = emptyMap(),
) {
    /** The manifest's message for [language], or null when it has none. */
    fun messageFor(language: String): String? = messages[language]

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }
        private val VERSION = Regex("""\d+(\.\d+)*""")

        /** The entry for [platform] in [manifest]; null when it is missing or malformed. */
        fun parse(manifest: String, platform: String): AppUpdateInfo? = runCatching {
            val entry = JSON.parseToJsonElement(manifest).jsonObject[platform] ?: return null
            JSON.decodeFromJsonElement(serializer(), entry)
        }.getOrNull()?.takeIf { info -> listOfNotNull(info.latestVersion, info.minimumVersion).all(::isVersion) }

        /** Dotted numbers such as "1.0" or "2.10.3". */
        fun isVersion(version: String): Boolean = VERSION.matches(version)

        /** Compares dotted versions part by part; a missing part counts as 0. */
        fun compareVersions(a: String, b: String): Int {
            val left = a.split('.').map { it.toIntOrNull() ?: 0 }
            val right = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(left.size, right.size)) {
                val order = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
                if (order != 0) return order
            }
            return 0
        }
    }
}
