package com.bradania.submit.ui

import androidx.compose.runtime.Composable
import com.bradania.submit.app.PurchaseStore
import kotlinx.coroutines.flow.StateFlow

/** Everything the UI needs from the host that it cannot do itself. */
interface SubmitPlatform {
  /**
   * Host facts the UI only reads; this interface offers no setter.
   */
  val kind: SystemKind
  val versionText: String

  /**
   * Read side of the usage-sharing choice; setShareUsage takes the new value.
   */
  val shareUsage: StateFlow<Boolean>

  fun setShareUsage(on: Boolean)

  /** Open the file picker. */
  fun pickDocument()

  /** Save a copy of [bytes] under [name]. */
  suspend fun saveCopy(
    bytes: ByteArray,
    name: String,
  ): Boolean

  /** Whether [sendCopy] is available on this host. */
  val canSendCopy: Boolean

  /** Send a copy of [bytes] under [name] onward to another app. */
  suspend fun sendCopy(
    bytes: ByteArray,
    name: String,
  ): Boolean

  fun openUrl(url: String)

  /** Copy text to the clipboard. */
  fun copyText(text: String)

  /** The other apps of the family. */
  fun familyApps(): List<FamilyEntry>

  /** Open one of them. */
  fun openFamilyApp(id: String)

  /** Third-party library licences. */
  fun licences(): List<Pair<String, String>>

  /**
   * Purchases also come from the host, since the UI cannot reach them itself.
   */
  val purchases: PurchaseStore

  /** Intercept the system back gesture/button. */
  @Composable
  fun BackHandler(
    enabled: Boolean,
    onBack: () -> Unit,
  )
}
