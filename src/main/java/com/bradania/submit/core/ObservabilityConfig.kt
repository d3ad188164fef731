package com.bradania.submit.core

import java.net.URI
import java.util.UUID

/**
 * Validates the build-health key and the error-tracking endpoint.
 * A DSN is accepted only over https, with a non-empty credential segment
 * and a dotted host.
 */
object ObservabilityConfig {
    fun validAppId(value: String?): String? {
        val id = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        runCatching { UUID.fromString(id) }.getOrNull() ?: return null
        // UUID.fromString also accepts shortened groups; requiring 36 characters keeps only the
        // canonical form.
        return id.takeIf { id.length == 36 }
    }

    fun validDsn(value: String?): String? {
        val raw = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        // Host is null when the authority isn't server-based; rawUserInfo holds the credential.
        val accepted = uri.scheme == "https" &&
            !uri.rawUserInfo.isNullOrEmpty() &&
            uri.host != null &&
            uri.host.contains('.')
        if (!accepted) return null
        return raw
    }
}
