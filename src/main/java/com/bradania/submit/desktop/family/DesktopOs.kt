package com.bradania.submit.desktop.family

import com.bradania.submit.desktop.DesktopRun

/**
 * The operating system as the store server names it ([serverName]: "macos", "windows" or "linux")
 * and as a person reads it ([displayName], e.g. "Linux 6.1.0").
 */
class DesktopOs(val serverName: String, val displayName: String) {
    companion object {
        val current = DesktopOs(
            serverName = DesktopRun.client.os,
            displayName = "${System.getProperty("os.name").orEmpty()} ${System.getProperty("os.version").orEmpty()}".trim(),
        )
    }
}
