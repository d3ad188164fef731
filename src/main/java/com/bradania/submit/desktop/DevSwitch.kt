package com.bradania.submit.desktop

/** Dev-only toggles read from the environment; ignored in a release build. */
internal object DevSwitch {

    /** Select the entry scene, so any scene can be inspected without pressing through. */
    val scene: String? get() = DesktopRun.env("BRADANIA_SUBMIT_SCENE")

    /** Pick the language by code so any string set is inspected. */
    val language: String? get() = DesktopRun.env("BRADANIA_SUBMIT_LANGUAGE")
}
