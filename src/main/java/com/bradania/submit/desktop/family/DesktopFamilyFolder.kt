package com.bradania.submit.desktop.family

import com.bradania.submit.store.LicenceVerifier
import com.bradania.submit.store.SubmitProducts
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The per-user folder that the vendor's apps on this PC share. Each app announces itself in
 * `{app}.json` and leaves its bought licence in `{app}.licence`; the licences of the others are
 * this app's device proofs for the family price.
 */
class DesktopFamilyFolder(
    private val folder: File,
    private val app: String = SubmitProducts.PACKAGE,
) {

    /** Announce this app and its version. A folder that cannot be written is left as it is. */
    fun writeApp(versionName: String) {
        runCatching {
            folder.mkdirs()
            folder.resolve("$app.json").writeText(
                buildJsonObject { put("app", app); put("version", versionName) }.toString(),
            )
        }
    }

    /** Leave this app's bought licence for the others. */
    fun saveVouchingKey(licence: String) {
        folder.mkdirs()
        folder.resolve("$app$LICENCE").writeText(licence)
    }

    fun clearVouchingKey() {
        folder.resolve("$app$LICENCE").delete()
    }

    /** The other apps' licences that verify, as (app, licence), in name order. */
    fun deviceProofs(licences: LicenceVerifier): List<Pair<String, String>> =
        folder.listFiles().orEmpty()
            .filter { it.name.endsWith(LICENCE) && it.name != "$app$LICENCE" }
            .sortedBy { it.name }
            .mapNotNull { file ->
                val licence = runCatching { file.readText().trim() }.getOrNull() ?: return@mapNotNull null
                if (licences.verify(licence, userId = null) == null) null
                else file.name.removeSuffix(LICENCE) to licence
            }

    companion object {
        private const val LICENCE = ".licence"

        /** The family folder of this user, beside the app folders (see DesktopFolders). */
        fun forThisPc(os: DesktopOs): DesktopFamilyFolder {
            val home = File(System.getProperty("user.home"))
            fun env(name: String): String? = System.getenv(name)?.takeIf { it.isNotBlank() }
            val folder = when (os.serverName) {
                "macos" -> home.resolve("Library/Application Support/com.bradania.family")
                "windows" -> File(env("APPDATA") ?: home.path).resolve("Bradania Family")
                else -> File(env("XDG_CONFIG_HOME") ?: home.resolve(".config").path).resolve("bradania-family")
            }
            return DesktopFamilyFolder(folder)
        }
    }
}
