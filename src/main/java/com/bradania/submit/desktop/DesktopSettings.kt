package com.bradania.submit.desktop

import com.bradania.submit.ui.SmallStore
import java.io.File
import java.io.StringWriter
import java.util.Properties
import java.util.UUID

/**
 * A tiny file-backed [SmallStore] for the Compose (desktop) build, backed by a java.util
 * .Properties file.
 */
class DesktopSettings(private val file: File) : SmallStore {
    /**
     * A missing or unreadable file leaves the store empty, since load errors are swallowed rather
     * than failing construction. Read as UTF-8, the charset the file is written in below.
     */
    private val values = Properties().also { p ->
        runCatching { if (file.isFile) file.reader().use { p.load(it) } }
    }

    @Synchronized
    override fun string(key: String): String? = values.getProperty(key)

    @Synchronized
    override fun putString(key: String, value: String?) {
        // A null value deletes the key, so string() returns null for it afterwards.
        if (value == null) values.remove(key) else values.setProperty(key, value)
        // Write failures are swallowed; the in-memory value has already changed, so reads in this
        // run still see it.
        runCatching {
            file.parentFile?.mkdirs()
            // Persist by writing a temp sibling and renaming it over the file, so an
            // interrupted write does not leave a truncated settings file behind.
            val text = StringWriter()
            values.store(text, "Bradania Submit's settings")
            val tmp = File(file.parentFile, ".${file.name}.part")
            tmp.writeText(text.toString())
            if (!tmp.renameTo(file)) {
                // Rename failed: fall back to writing it directly and drop the temp.
                file.writeText(text.toString())
                tmp.delete()
            }
        }
    }

    /** On by default. */
    var shareUsage: Boolean
        get() = string("submit.shareUsage")?.toBooleanStrictOrNull() ?: true
        set(value) = putString("submit.shareUsage", value.toString())

    var startPassed: Boolean
        get() = string("submit.startPassed") == "true"
        set(value) = putString("submit.startPassed", value.toString())

    /** A random UUID kept in the private store; it does not map to a device identifier. */
    val analyticsId: String
        /**
         * Synchronized so two concurrent first reads cannot each store a different UUID; once
         * stored, the same id is returned.
         */
        @Synchronized get() = string("submit.analyticsId")
            ?: UUID.randomUUID().toString().also { putString("submit.analyticsId", it) }

    /** The day of the first launch, or null before it is recorded. */
    val firstDay: String? get() = string("submit.firstDay")

    /** Records [today] as the first day and returns true, unless a first day is already stored. */
    @Synchronized
    fun firstLaunch(today: String): Boolean {
        // The check and the write share one lock, so only one caller ever gets true.
        if (firstDay != null) return false
        putString("submit.firstDay", today)
        return true
    }
}
