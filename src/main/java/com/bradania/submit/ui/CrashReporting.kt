package com.bradania.submit.ui

/** Turns crash reporting on or off as the user allowed. */
fun interface CrashReporting {
    /**
     * A fun interface, so a lambda can stand in for it.
     */
    fun apply(allowed: Boolean)
}
