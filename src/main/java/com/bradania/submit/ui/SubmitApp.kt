/*
 * Renders the app's root Compose tree from a SubmitModel's observed words and state. Until words
 * arrive it draws only the background colour. A blocking update takes over the whole screen.
 * Otherwise it shows the optional update notice, then a scaffold whose body is chosen by the model
 * state, with the topmost entry of ui.pages drawn over it. SheetPage gives those pages a shared
 * frame, and the update helpers report to model.signals whether the block or the notice was shown.
 */
package com.bradania.submit.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.SubmitModel

/** The whole app: Start / Checking / Checked, with a back-handled page layer above it. */
@Composable
fun SubmitApp(ui: SubmitUi) {
    val model = ui.model
    val words by model.words.collectAsState()
    val state by model.state.collectAsState()
    val c = Tints.current

    // While words is empty, only the background colour is drawn and the function returns, so no
    // screen, label or page is composed before words are available.
    if (words.isEmpty()) { Box(Modifier.fillMaxSize().background(c.ground)); return }

    // The layout direction from model.isRightToLeft wraps everything below, including the update
    // block and the page layer, so all of them mirror together.
    CompositionLocalProvider(LocalLayoutDirection provides
        if (model.isRightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        // The Unit key makes the required-update signal fire once while this branch stays in
        // composition. The early return then skips the scaffold and pages, so nothing else is
        // reachable while updates block.
        if (ui.updates.blocks) {
            LaunchedEffect(Unit) { markUpdateRequiredShown(model) }
            AppUpdateBlock(ui, ui.updates)
            return@CompositionLocalProvider
        }
        // Keyed on the notice itself, so markUpdateNoticeShown runs once per distinct notice and
        // again only when it changes.
        ui.updates.notice?.let {
            LaunchedEffect(it) { markUpdateNoticeShown(model) }
        }
        AppUpdateNotice(ui, ui.updates)
    // The Box stacks its children in order, so the page composed after the Scaffold sits on top of
    // it and covers the main screen.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = c.ground,
            topBar = {
                TopAppBar(colors = TopAppBarDefaults.topAppBarColors(containerColor = c.ground),
                    title = { Text(ui.t("title"), fontWeight = FontWeight.SemiBold) },
                    navigationIcon = {
                        IconButton({ ui.show(Page.Settings) },
                            modifier = Modifier.testTag("ui.settings")
                        ) { Icon(Icons.Outlined.Settings, ui.t("settings")) }
                    },
                    actions = { if (state is SubmitModel.State.Checked) OpenAnother(ui) })
            },
        ) { pad ->
            Box(Modifier.fillMaxSize().padding(pad)) {
                // State is read once into s so the smart casts hold. Failed reuses the start
                // screen with its message, while Start passes null.
                when (val s = state) {
                    SubmitModel.State.Start -> StartScreen(ui, message = null)
                    is SubmitModel.State.Failed -> StartScreen(ui, message = s.message)
                    is SubmitModel.State.Checking -> Checking(ui, s.name)
                    is SubmitModel.State.Checked -> ResultScreen(ui, s.name, s.result)
                }
            }
        }

        // Back dismisses the topmost page.
        ui.pages.lastOrNull()?.let { page ->
            ui.platform.BackHandler(true) { ui.close(page) }
            // Only the last page is composed, and it gets a back handler for as long as it is on
            // top. For example, with pages [Settings, Licences], Licences is drawn and back closes
            // it, after which Settings becomes the top page with its own handler.
            when (page) {
                Page.Settings    -> SettingsPage(ui)
                Page.Copy        -> CopyPage(ui)
                is Page.Paywall  -> PaywallPage(ui, page)
                Page.SignIn      -> SignInPage(ui)
                is Page.Paragraph -> ParagraphPage(ui, page)
                Page.Licences    -> LicencesPage(ui)
            }
        }
    }
    }
}

@Composable
private fun OpenAnother(ui: SubmitUi) {
    // The open flag is remembered only for this button's lifetime. Each menu item resets it before
    // acting, so the menu closes before the picker opens or the sample loads.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton({ open = true }, modifier = Modifier.testTag("ui.open")) {
            Icon(Icons.AutoMirrored.Outlined.NoteAdd, ui.t("openAnother"))
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text(ui.t("openDocument")) },
                onClick = { open = false; ui.platform.pickDocument() },
                leadingIcon = { Icon(Icons.Outlined.FolderOpen, null) })
            // The sample is loaded through ui.launch because openSample is a suspend call and
            // onClick is not.
            DropdownMenuItem(
                text = { Text(ui.t("openSample")) },
                onClick = { open = false; ui.launch { openSampleFrom(ui) } },
                leadingIcon = { Icon(Icons.Outlined.Description, null) })
        }
    }
}

@Composable
private fun Checking(ui: SubmitUi, name: String) {
    val c = Tints.current
    // spacedBy combined with CenterVertically keeps a 12 dp gap between items and centres the
    // whole group vertically.
    Column(Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(Modifier.size(36.dp), color = c.accent)
        Text(name, style = MaterialTheme.typography.titleMedium, color = c.ink,
            textAlign = TextAlign.Center)
        Text(ui.t("checking"), style = MaterialTheme.typography.bodyMedium, color = c.ink2)
    }
}

// ─────────────────────────── Shared components ───────────────────────────────────────────

internal val FullWidth = Modifier.fillMaxWidth()

/**
 * The frame every sheet shares: a close bar over a scrolling, read-width column.
 */
@Composable
internal fun SheetPage(title: String, onClose: () -> Unit, closeLabel: String,
                       maxWidth: Int = 560,
                       scroll: ScrollState = rememberScrollState(),
                       content: @Composable ColumnScope.() -> Unit) {
    // The scroll state defaults to a remembered one, but a caller may pass its own to keep or
    // control the position. The outer Box fills the space and scrolls, and the inner column is
    // width-limited by readable(maxWidth), 560 by default, and centred at the top.
    val c = Tints.current
    Scaffold(
        containerColor = c.ground,
        topBar = {
            TopAppBar(colors = TopAppBarDefaults.topAppBarColors(containerColor = c.ground),
                title = { Text(title, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClose, modifier = Modifier.testTag("ui.page.close")) {
                        Icon(Icons.Outlined.Close, closeLabel)
                    }
                })
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad).verticalScroll(scroll),
            contentAlignment = Alignment.TopCenter) {
            // The padding comes after readable, so the 20 dp inset sits inside the width cap
            // rather than adding to it.
            Column(Modifier.readable(maxWidth).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
                content = content)
        }
    }
}

/**
 * This is a suspend wrapper so the menu's launched coroutine can await model.openSample.
 */
private suspend fun openSampleFrom(ui: SubmitUi) {
    ui.model.openSample()
}

/**
 * Signal that an update was shown: the required block, or the recommended notice.
 */
private fun markUpdateRequiredShown(model: SubmitModel) {
    // Passing true reports that the required-update block was shown. It is called from the block's
    // Unit-keyed effect.
    model.signals.updateShown(true)
}

/**
 * Passing false reports that the recommended notice was shown. It is called from an effect keyed
 * on the notice, so each distinct notice is reported once.
 */
private fun markUpdateNoticeShown(model: SubmitModel) {
    model.signals.updateShown(false)
}
