package com.bradania.submit.desktop.store

import com.bradania.submit.desktop.DesktopRun
import com.bradania.submit.desktop.family.DesktopFamilyFolder
import com.bradania.submit.desktop.family.DesktopOs
import com.bradania.submit.store.KeyValueStore
import com.bradania.submit.store.LicenceVerifier
import com.bradania.submit.store.BradaniaServer
import com.bradania.submit.store.StoreSignals
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Desktop wiring of the submit store.
 *
 *  - One [BradaniaServer] with the desktop client header (built from the version, build and
 *    [DesktopOs.serverName]) and a `BradaniaSubmit/{version} ({os display name})` user agent.
 *  - One [SealedKeyValueStore] over the injected [SealedSecrets].
 *  - One [DesktopSubmitStore]: `scope` is handed through, and `openUrl` only ever receives
 *    `https://` links.
 */
class DesktopStores private constructor(
    val store: DesktopSubmitStore,
    val family: DesktopFamilyFolder,
    private val versionName: String,
) {

    /** Start the background machinery: writes the app file into the family folder on [io], then
     *  starts the store. */
    fun start(scope: CoroutineScope, io: CoroutineDispatcher = Dispatchers.IO) {
        // Launched without waiting: store.start() below runs at once, so the store may start
        // before the app file is written.
        scope.launch(io) { family.writeApp(versionName) }
        store.start()
    }

    companion object {
        /**
         * The only way to build DesktopStores, since the constructor is private; the same family
         * instance goes to both the store and the result.
         */
        fun create(
            versionName: String,
            appBuild: Long,
            secrets: SealedSecrets,
            scope: CoroutineScope,
            openUrl: (String) -> Boolean,
            os: DesktopOs = DesktopOs.current,
            family: DesktopFamilyFolder = DesktopFamilyFolder.forThisPc(os),
            debugUnlocked: Boolean = false,
            signals: StoreSignals = StoreSignals.NONE,
            onSealFailure: (String) -> Unit = {},
        ): DesktopStores {
            val server = BradaniaServer(
                clientHeader = BradaniaServer.clientHeader(versionName, appBuild, os.serverName),
                userAgent = "BradaniaSubmit/$versionName (${os.displayName})",
                base = DesktopRun.env("BRADANIA_SUBMIT_SERVER") ?: BradaniaServer.API_BASE,
            )
            val store = DesktopSubmitStore(
                server = server,
                prefs = SealedKeyValueStore(secrets, onSealFailure),
                scope = scope,
                openUrl = { url -> url.startsWith("https://") && openUrl(url) },
                family = family,
                licences = LicenceVerifier.PRODUCTION,
                debugUnlocked = debugUnlocked,
                signals = signals,
            )
            return DesktopStores(store, family, versionName)
        }
    }

}
