/*
 * Chooses per-user app folders by OS name: Library/Application Support on macOS for both, APPDATA
 * and LOCALAPPDATA on Windows, and XDG config and data homes elsewhere.
 */
package com.bradania.submit.desktop

import java.io.File

object DesktopFolders {
    private val os = System.getProperty("os.name").lowercase()
    private val home = File(System.getProperty("user.home"))

    /**
     * A blank variable counts as unset, so the home-based fallback is used instead.
     */
    private fun env(name: String): String? =
        System.getenv(name)?.takeIf { it.isNotBlank() }

    val app: File get() = when {
        os.contains("mac") -> home.resolve("Library/Application Support/com.bradania.submit")
        os.contains("win") -> File(env("APPDATA") ?: home.path).resolve("Bradania Submit")
        else -> File(env("XDG_CONFIG_HOME") ?: home.resolve(".config").path).resolve("bradania-submit")
    }

    val local: File get() = when {
        os.contains("mac") -> app
        os.contains("win") -> File(env("LOCALAPPDATA") ?: home.path).resolve("Bradania Submit")
        else -> File(env("XDG_DATA_HOME") ?: home.resolve(".local/share").path).resolve("bradania-submit")
    }
}
