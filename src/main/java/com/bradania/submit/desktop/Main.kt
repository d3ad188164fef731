/*
 * Boots the desktop app. It points QuickJS at a bundled native library if one is packaged, then
 * builds settings, telemetry, crash reporting, a script engine and a host that reads documents
 * from disk, and picks either a demo or a real purchase store before opening one Compose window.
 * applySharing recomputes whether usage data may be shared at three points: at startup, when the
 * start screen is first passed, and whenever the platform asks. Inside the window, files opened
 * through the platform and files dropped onto it both go through openFile, which reads the bytes
 * on the IO dispatcher and passes them to the model. Each window activation checks whether updates
 * are stale and refreshes the store, and closing the window closes the engine before the
 * application exits.
 */
package com.bradania.submit.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.bradania.submit.app.DemoPurchaseStore
import com.bradania.submit.app.PurchaseChannel
import com.bradania.submit.app.PurchaseStore
import com.bradania.submit.app.StorePurchases
import com.bradania.submit.core.DocumentRef
import com.bradania.submit.core.QuickJsScript
import com.bradania.submit.core.SubmitEngine
import com.bradania.submit.core.SubmitHost
import com.bradania.submit.core.SubmitModel
import com.bradania.submit.core.SubmitSignals
import com.bradania.submit.core.SubmitTelemetry
import com.bradania.submit.desktop.secrets.DesktopSecrets
import com.bradania.submit.desktop.store.DesktopStores
import com.bradania.submit.desktop.store.SealedSecrets
import com.bradania.submit.ui.AppUpdateModel
import com.bradania.submit.ui.SubmitApp
import com.bradania.submit.ui.SubmitTheme
import com.bradania.submit.ui.SubmitUi
import java.awt.Container
import java.awt.Desktop
import java.awt.Dimension
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URI
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Called on Escape; set once the UI exists, since the key handler is created before it.
private var escape: (() -> Unit)? = null

fun main() {
    // Runs first, so the library path property is already set before the engine below is created.
    useBundledQuickJs()

    // SupervisorJob keeps one failing child coroutine from cancelling the others, and
    // Main.immediate skips the redispatch when the caller is already on the main thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val settings = DesktopSettings(DesktopFolders.app.resolve("settings.properties"))

    val client = DesktopRun.client
    val release = DesktopRun.isRelease
    val observabilityDebug = DesktopRun.env("BRADANIA_SUBMIT_OBSERVABILITY_DEBUG") == "1"
    // Today's date is passed as ISO text (yyyy-MM-dd). The result is used only later, when the
    // start screen has already been passed.
    val isFirstLaunch = settings.firstLaunch(LocalDate.now().toString())
    // The last two arguments are lambdas, so firstDay and analyticsId are read from settings each
    // time they are needed instead of being captured once here.
    val telemetry =
        SubmitTelemetry(
            DesktopTelemetryDeck(client),
            DesktopBuild.TELEMETRYDECK_APP_ID,
            release,
            release || observabilityDebug,
            { settings.firstDay },
            { settings.analyticsId },
        )
    val crashReporting = DesktopCrashReporting(client, release, observabilityDebug)
    // At this point startPassed still holds the value saved by earlier runs, so a fresh install
    // starts with whatever sharingAllowed gives for a start screen that has not been passed.
    applySharing(release, observabilityDebug, settings, telemetry, crashReporting)

    // The script is given as a lambda, so the engine decides when the core script is actually
    // loaded.
    val engine = SubmitEngine { QuickJsScript.load(Resources.core()) }

    val signals = SubmitSignals(telemetry::signal)
    val host =
        object : SubmitHost {
            override val signals = signals

            override fun sample(): ByteArray? = Resources.sample()

            override suspend fun read(ref: DocumentRef): ByteArray? =
                withContext(Dispatchers.IO) {
                    // A missing path, a directory or a read error all give null instead of
                    // throwing.
                    runCatching { File(ref.value).takeIf(File::isFile)?.readBytes() }.getOrNull()
                }

            // Sharing may only start once the start screen has been passed.
            override fun passStart() {
                // The guard means only the first call saves the flag and reapplies sharing; later
                // calls do nothing.
                if (!settings.startPassed) {
                    settings.startPassed = true
                    applySharing(release, observabilityDebug, settings, telemetry, crashReporting)
                }
            }
        }
    val model = SubmitModel(engine, host)
    // The launch and new-install signals are sent only after the start screen has been passed in
    // some run. In a run where it has not been passed yet, neither signal is sent.
    if (settings.startPassed) {
        if (isFirstLaunch) {
            telemetry.newInstall()
        }
        signals.launched()
    }

    // Reads model.language on every call, so StorePurchases sees language changes made after
    // startup.
    val language: () -> String = { model.language }

    // This switch is on only when the variable is exactly "1". It feeds the demo store's third
    // argument and debugUnlocked.
    val godmode = DesktopRun.env("BRADANIA_SUBMIT_PRO") == "1"
    // Run each time the window is activated; refreshes the store when there is one.
    val resumed: suspend () -> Unit
    // resumed is a val that each branch assigns exactly once, which satisfies Kotlin's
    // definite-assignment rule.
    val purchases: PurchaseStore =
        if (DesktopRun.env("BRADANIA_SUBMIT_DEMO_STORE") == "1") {
            resumed = {}
            DemoPurchaseStore(PurchaseChannel.DIRECT, true, godmode)
        } else {
            // apply returns the File itself, so the folder exists before the secrets are opened,
            // and the result of mkdirs is ignored.
            val folder = DesktopFolders.local.apply(File::mkdirs)
            val secrets = DesktopSecrets.forThisPc(folder)
            val parts =
                DesktopStores.create(
                    versionName = client.version,
                    appBuild = client.build.toLongOrNull() ?: 0L,
                    secrets = SealedSecrets.of(secrets::read, secrets::write, secrets::delete),
                    scope = scope,
                    openUrl = { url -> runCatching { Desktop.getDesktop().browse(URI(url)) }.isSuccess },
                    debugUnlocked = godmode,
                    signals = { name, params -> telemetry.store(name, params) },
                )
            // The parts are started before resumed can reach their store.
            parts.start(scope)
            resumed = { parts.store.resumed() }
            StorePurchases(parts.store, scope, language)
        }

    application {
        val windowState = rememberWindowState(size = WINDOW_SIZE)
        // Keyed on engine, so the same lambda survives recomposition. The engine is closed before
        // the application exits.
        val onClose =
            remember(engine) {
                {
                    engine.close()
                    exitApplication()
                }
            }
        val icon = painterResource("icons/bradania-submit.png")

        Window(
            onCloseRequest = onClose,
            title = "Sample Desk",
            icon = icon,
            state = windowState,
            onPreviewKeyEvent = { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    // escape stays null until the UI has been composed, so an Escape pressed
                    // before that is ignored.
                    escape?.invoke()
                }
                false // observe only; the focused composable keeps its keys
            },
        ) {
            // Coroutines in this scope are cancelled when the window content leaves composition.
            val windowScope = rememberCoroutineScope()
            // Reads the file off the main thread and opens it in the model.
            val openFile: (File) -> Unit =
                remember(windowScope, model) {
                    { file: File ->
                        windowScope.launch {
                            val bytes =
                                withContext(Dispatchers.IO) {
                                    // A failed read hands null bytes to model.open instead of
                                    // throwing.
                                    runCatching { file.readBytes() }.getOrNull()
                                }
                            // For example, "report.docx" is opened under the name "report".
                            model.open(bytes, file.nameWithoutExtension, DocumentRef(file.absolutePath))
                        }
                    }
                }
            // Built once for the window. The first lambda returns the current AWT window each time
            // it is called.
            val platform =
                remember {
                    DesktopPlatform(
                        { window },
                        settings,
                        purchases,
                        "${client.version} (${client.build})",
                        openFile,
                        { applySharing(release, observabilityDebug, settings, telemetry, crashReporting) },
                    )
                }
            val updates =
                remember {
                    AppUpdateModel.of(
                        client, false, settings, platform::openUrl, DevSwitch.scene == null,
                        DesktopRun.env("BRADANIA_SUBMIT_SERVER"),
                    )
                }

            // The UI is created once and shared by the Escape handler and the effect below.
            val ui = remember { SubmitUi(model, platform, windowScope, updates) }
            // Escape closes the topmost page.
            escape =
                remember(ui) {
                    { ui.pages.lastOrNull()?.let { ui.close(it) }; Unit }
                }

            // Runs once, when the window content is first composed.
            LaunchedEffect(Unit) {
                window.minimumSize = MINIMUM_WINDOW_SIZE

                // Compose gives its own panel a drop target, which would take every drop before the
                // content pane's; without it, a dropped file reaches the content pane.
                window.contentPane.dropTargetsOff()
                window.contentPane.dropTarget =
                    object : DropTarget() {
                        override fun drop(event: DropTargetDropEvent) {
                            // AWT requires acceptDrop before the transferable may be read.
                            event.acceptDrop(DnDConstants.ACTION_COPY)

                            @Suppress("UNCHECKED_CAST")
                            val files =
                                runCatching {
                                    // A drop that is not a file list, such as plain text, throws
                                    // here and ends up as null.
                                    event.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                                }
                                    .getOrNull()
                            // The drop is reported as successful whenever the list could be read,
                            // even when it holds no .docx.
                            event.dropComplete(files != null)
                            // Only the first .docx of the dropped files is opened.
                            val docx =
                                files?.firstOrNull {
                                    // The match ignores case, so "Report.DOCX" is opened too.
                                    it.name.lowercase().endsWith(".docx")
                                }
                            if (docx != null) openFile(docx)
                        }
                    }

                window.addWindowListener(
                    object : WindowAdapter() {
                        // Fires on every activation. Any failure while resuming the store is
                        // swallowed by runCatching.
                        override fun windowActivated(e: WindowEvent?) {
                            updates.checkIfStale()
                            scope.launch { runCatching { resumed() } }
                        }
                    },
                )

                // Also checked right away, not only on activation.
                updates.checkIfStale()

                // DevSwitch.language, when set, overrides the system locale tag (for example
                // "en-US").
                model.loadWords(DevSwitch.language ?: Locale.getDefault().toLanguageTag())

                DevSwitch.scene?.let { ui.openScene(it) }
            }

            SubmitTheme(isSystemInDarkTheme()) { SubmitApp(ui) }
        }
    }
}

/**
 * The initial window size, in density-independent units.
 */
private val WINDOW_SIZE = DpSize(1100.dp, 800.dp)
/**
 * The minimum size is an AWT Dimension in pixels and is applied to the window in the
 * LaunchedEffect above.
 */
private val MINIMUM_WINDOW_SIZE = Dimension(420, 560)

/**
 * Clears the drop target of every descendant, depth first. The container itself keeps its own
 * target, which the caller then replaces.
 */
private fun Container.dropTargetsOff() {
    components.forEach { it.dropTarget = null; (it as? Container)?.dropTargetsOff() }
}

/// Points QuickJS at the packaged resources directory when it holds the bundled
/// native library.
private fun useBundledQuickJs() {
    // Returns at once when the Compose resources property is unset.
    val resources = System.getProperty("compose.application.resources.dir") ?: return
    val resourceDirectory = File(resources)
    // listFiles gives null for a missing directory, and orEmpty turns that into "no library". Any
    // extension matches, for example libquickjs.so or libquickjs.dylib.
    val bundledLibrary = resourceDirectory.listFiles().orEmpty().any { it.name.startsWith("libquickjs.") }
    if (bundledLibrary) System.setProperty("com.dokar.quickjs.library.path", resourceDirectory.absolutePath)
}

/// Applies the current sharing decision to telemetry and crash reporting.
private fun applySharing(
    isRelease: Boolean,
    observabilityDebug: Boolean,
    settings: DesktopSettings,
    telemetry: SubmitTelemetry,
    crashReporting: DesktopCrashReporting,
) {
    // One decision comes from the build flags, the shareUsage setting and startPassed, and both
    // telemetry and crash reporting receive that same value.
    val allowed =
        SubmitTelemetry.sharingAllowed(
            isRelease || observabilityDebug,
            settings.shareUsage,
            settings.startPassed,
        )
    telemetry.apply(allowed)
    crashReporting.apply(allowed)
}
