package com.bradania.submit.desktop

import com.bradania.submit.core.ClientInfo

/** What the desktop build needs about the run: test mode and the client identity. */
object DesktopRun {

    /**
     * True inside the release distributable (jpackage sets "jpackage.app-path"). A dev or
     * test run has no such property.
     */
    val isRelease: Boolean = System.getProperty("jpackage.app-path") != null

    /**
     * Built once on first access; a missing os.name or os.arch becomes an empty string rather than
     * null.
     */
    val client = ClientInfo(
        os = ClientInfo.desktopOs(System.getProperty("os.name").orEmpty()),
        version = DesktopBuild.VERSION,
        build = DesktopBuild.BUILD,
        arch = System.getProperty("os.arch").orEmpty(),
    )

    /** An environment variable, read only outside a release build (the dev hooks). */
    fun env(name: String): String? = if (isRelease) null else System.getenv(name)?.takeIf { it.isNotBlank() }
}
