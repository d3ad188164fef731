/*
 * Implements the desktop side of the submit UI's platform interface on top of AWT: native file
 * dialogs for opening and saving .docx files, the system clipboard, and launching a browser or
 * mail client. The usage-sharing choice is persisted in DesktopSettings and mirrored in a state
 * flow the UI can observe, with a callback after each change. Saving shows its dialog on the main
 * dispatcher and writes on the IO dispatcher, while sending is not offered. Family apps and
 * licence texts come from two fixed lists in the companion object.
 */
package com.bradania.submit.desktop

import androidx.compose.runtime.Composable
import com.bradania.submit.app.PurchaseStore
import com.bradania.submit.ui.FamilyEntry
import com.bradania.submit.ui.SubmitPlatform
import com.bradania.submit.ui.SystemKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import java.util.Locale

/**
 * [SubmitPlatform] for desktop.
 */
class DesktopPlatform(
    private val frame: () -> Frame?,
    private val settings: DesktopSettings,
    override val purchases: PurchaseStore,
    override val versionText: String,
    private val onPick: (File) -> Unit,
    private val onSharingChanged: () -> Unit,
) : SubmitPlatform {

    override val kind = SystemKind.DESKTOP

    /**
     * Seeded once from settings; after that, only setShareUsage changes it, and it also writes
     * settings so the two stay equal.
     */
    private val _shareUsage = MutableStateFlow(settings.shareUsage)
    override val shareUsage = _shareUsage.asStateFlow()
    override val canSendCopy = false          // desktop saves; it does not send

    /**
     * Settings and flow are both updated before the callback runs, so the callback sees the new
     * value wherever it reads it.
     */
    override fun setShareUsage(on: Boolean) {
        settings.shareUsage = on
        _shareUsage.value = on
        onSharingChanged()
    }

    override fun pickDocument() {
        val dialog = FileDialog(frame(), "", FileDialog.LOAD).apply {
            // Matching ignores case, so "Paper.DOCX" passes as well as "paper.docx".
            filenameFilter = FilenameFilter { _, name -> name.lowercase(Locale.ROOT).endsWith(".docx") }
            // On Windows the name field is preset with the wildcard as well.
            if (System.getProperty("os.name").startsWith("Windows")) file = "*.docx"
            isMultipleMode = false
        }
        dialog.isVisible = true                 // blocks until a choice is made
        // A cancelled dialog yields no files, so onPick is never called.
        val picked = dialog.files.firstOrNull() ?: return
        onPick(picked)
    }

    override suspend fun saveCopy(bytes: ByteArray, name: String): Boolean {
        // Yields null when the user cancels, which makes saveCopy return false without writing
        // anything.
        val target = withContext(Dispatchers.Main) {
            val dialog = FileDialog(frame(), "", FileDialog.SAVE).apply {
                file = name
            }
            dialog.isVisible = true             // blocks until the user picks or cancels
            val file = dialog.file ?: return@withContext null
            val dir  = dialog.directory
            // Appends ".docx" unless the name already ends with it in any case: "report" becomes
            // "report.docx", while "Report.DOCX" is kept as it is.
            File(dir, if (file.lowercase(Locale.ROOT).endsWith(".docx")) file else "$file.docx")
        } ?: return false

        // Write to a hidden sibling first, then move it into the chosen name.
        return withContext(Dispatchers.IO) {
            // Any exception from writing, deleting or renaming is caught and reported as false.
            runCatching {
                // For a target of /home/u/report.docx the temporary file is
                // /home/u/.report.docx.part.
                val part = File(target.parentFile, ".${target.name}.part")
                part.writeBytes(bytes)
                // The old file is removed first because File.renameTo does not reliably replace an
                // existing destination on every platform.
                if (target.exists()) target.delete()
                if (!part.renameTo(target)) {
                    // Rename failed: write the target directly instead.
                    target.writeBytes(bytes)
                    part.delete()
                }
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Always false, consistent with canSendCopy.
     */
    override suspend fun sendCopy(bytes: ByteArray, name: String): Boolean = false

    override fun openUrl(url: String) {
        // On Linux try `xdg-open` first and fall back to `Desktop` if it cannot be started.
        if (System.getProperty("os.name").startsWith("Linux")) {
            // Success means only that the process could be started; its exit status is never
            // awaited.
            val launched = runCatching {
                ProcessBuilder("xdg-open", url).redirectErrorStream(true).start()
            }.isSuccess
            if (launched) return
        }
        // Errors here, such as a malformed URI or an unsupported Desktop, are swallowed silently;
        // mailto links use the mail action only where it is supported and otherwise go to browse.
        runCatching {
            val desktop = Desktop.getDesktop()
            if (url.startsWith("mailto:") && desktop.isSupported(Desktop.Action.MAIL)) {
                desktop.mail(URI(url))
            } else {
                desktop.browse(URI(url))
            }
        }
    }

    override fun copyText(text: String) {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // The null owner means no notification when another application later replaces the
        // clipboard contents.
        clipboard.setContents(StringSelection(text), null)
    }

    // There is no store to read ownership from on desktop, so every family app is
    // listed as not owned and opening one links out to its page.
    override fun familyApps(): List<FamilyEntry> =
        FAMILY.map { (name, _) -> FamilyEntry(name, false) }

    override fun openFamilyApp(id: String) {
        // The id is matched against the display name in FAMILY; an unknown id does nothing.
        FAMILY.firstOrNull { it.first == id }?.let { openUrl(it.second) }
    }

    /**
     * Several components map to apache-2.0.txt, so that text is read once per entry and appears
     * several times in the result.
     */
    override fun licences(): List<Pair<String, String>> =
        // Licence texts ship in the resources; a missing one is skipped.
        LICENCES.mapNotNull { (component, file) ->
            javaClass.getResource("/licenses/$file")
                ?.readBytes()
                ?.toString(Charsets.UTF_8)
                ?.let { component to it }
        }

    /**
     * Does nothing; both enabled and onBack are ignored.
     */
    @Composable
    override fun BackHandler(enabled: Boolean, onBack: () -> Unit) = Unit

    companion object {
        /**
         * Pairs of display name and page URL; the name also serves as the id for openFamilyApp.
         */
        val FAMILY = listOf(
            "Zotero"   to "https://vendor.example/",
            "Mendeley" to "https://vendor.example/mendeley/",
            "Check"    to "https://vendor.example/check/",
            "Scout"    to "https://vendor.example/scout/",
            "Latex"    to "https://vendor.example/latex/",
        )

        /**
         * Pairs of component label and resource file name under /licenses.
         */
        val LICENCES = listOf(
            "QuickJS" to "quickjs-LICENSE.txt",
            "quickjs-kt" to "apache-2.0.txt",
            "Compose Multiplatform, Skiko and Kotlin" to "apache-2.0.txt",
            "Skia (through Skiko)" to "skia-LICENSE.txt",
            "kotlinx.coroutines and kotlinx.serialization" to "apache-2.0.txt",
            "OkHttp and Okio" to "apache-2.0.txt",
            "Bouncy Castle" to "bouncycastle-LICENSE.txt",
            "Sentry for Java" to "sentry-LICENSE.txt",
            "Third-party code in Sentry for Java" to "sentry-THIRD-PARTY-NOTICES.md",
            "OpenJDK runtime (Eclipse Temurin)" to "openjdk-LICENSE.txt",
        )
    }
}
