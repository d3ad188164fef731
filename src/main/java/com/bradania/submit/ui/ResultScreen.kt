/*
 * Draws the result of a document check: the findings sections, a copy card, the author-names
 * search, and a sheet that shows one paragraph of the text. The available width picks one or two
 * scrollable columns, and each column owns a scroll state and a SceneMark that it hands down
 * through LocalSceneMark. When the current scene names a part to scroll to, the matching element
 * records its layout coordinates in that mark, and the column scrolls to it once ui.sceneSettled
 * turns true. Tapping a line that has a paragraph number opens Page.Paragraph, which loads the
 * text from the model and can copy its start as built by startOf. The source, names and identity
 * results are read from the model's flows as Compose state, and edits to the names are written
 * straight back to the model.
 */
package com.bradania.submit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.CheckGroup
import com.bradania.submit.core.CheckLine
import com.bradania.submit.core.CheckResult
import com.bradania.submit.core.CheckSection
import com.bradania.submit.core.IdentityResult
import com.bradania.submit.core.SubmitModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
// The scene mark of the enclosing result column, if any.
private val LocalSceneMark = staticCompositionLocalOf<SceneMark?> { null }

/**
 * The result stage. The first section with a title is the leftovers part, which a scene can
 * point at.
 */
@Composable
fun ResultScreen(ui: SubmitUi, name: String, result: CheckResult) {
    // With section titles null, "A" and "B", the "A" section is the leftovers part. If no section
    // has a title, leftovers is null and the identity check below never matches, so no section is
    // marked. The check uses ===, so only that exact object is marked, not another section that
    // merely equals it.
    val leftovers = result.sections.firstOrNull { it.title != null }
    // Only the leftovers part carries the mark.
    val mark = remember(ui, leftovers) {
        { section: CheckSection ->
            Modifier.sceneMark(ui, if (section === leftovers) "leftovers" else null)
        }
    }
    // BoxWithConstraints supplies maxWidth, which ResultBody reads through its receiver scope to
    // choose between one and two columns.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        ResultBody(ui, name, result, mark)
    }
}

// The part a scene scrolls to, or null when the scene doesn't scroll.
private fun scrollsTo(scene: String?): String? = when (scene) {
    "leftovers" -> "leftovers"
    "names" -> "identity"
    else -> null
}

// Records this element as the column's scroll target when the current scene points at [name].
private fun Modifier.sceneMark(ui: SubmitUi, name: String?): Modifier =
    if (name != null && scrollsTo(ui.scene) == name) {
        // composed lets the modifier read a CompositionLocal where it is applied, so the element
        // writes into the mark of the nearest enclosing ResultColumn.
        composed {
            val mark = LocalSceneMark.current
            // Each layout pass overwrites mark.part with fresh coordinates. Outside any
            // ResultColumn the local's default is null, and this does nothing.
            Modifier.onGloballyPositioned { mark?.part = it }
        }
    } else {
        // When the scene does not point at this part, the receiver is returned unchanged, so
        // unmarked elements add nothing to the modifier chain.
        this
    }

/**
 * Hosts one scrollable column of result content and, when the current scene scrolls, brings the
 * marked part into view. Each call owns its own scroll state and SceneMark, so in the wide layout
 * the two columns scroll and are marked independently.
 */
@Composable
private fun ResultColumn(
    ui: SubmitUi,
    modifier: Modifier,
    max: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scroll = rememberScrollState()
    // One mark per column, kept across recompositions, so the coordinates written by
    // onGloballyPositioned are still there when the scroll effect reads them.
    val mark = remember { SceneMark() }
    // The column's coordinates are recorded before verticalScroll is applied, so they describe the
    // fixed viewport and not the scrolled content. The offset computed below is therefore the
    // part's distance from the visible top.
    Box(
        modifier.onGloballyPositioned { mark.column = it }.verticalScroll(scroll),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Content inside this provider sees this column's mark, so sceneMark in a descendant
        // writes its coordinates here and not into the other column.
        CompositionLocalProvider(LocalSceneMark provides mark) {
            Column(
                Modifier
                    .readable(max)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
    // This is checked at composition, so the effect exists only for scenes that scroll. For any
    // other scene no scroll is attempted.
    if (scrollsTo(ui.scene) != null) {
        // Keyed on sceneSettled, the effect restarts each time that flag changes, and it does work
        // only once the flag is true.
        LaunchedEffect(ui.sceneSettled) {
            if (!ui.sceneSettled) return@LaunchedEffect
            delay(300) // let the layout finish moving before asking where anything is
            // Either set of coordinates may be missing or detached, and then nothing scrolls. This
            // is the case in the column that does not hold the marked part, whose mark.part stays
            // null.
            val column = mark.column?.takeIf { it.isAttached } ?: return@LaunchedEffect
            val part = mark.part?.takeIf { it.isAttached } ?: return@LaunchedEffect
            // Example: with scroll.value at 200 and the part 640 px below the viewport top, the
            // target is 840. A part above the top gives a negative offset and scrolls back.
            scroll.scrollTo(scroll.value + column.localPositionOf(part, Offset.Zero).y.roundToInt())
        }
    }
}

// Two side-by-side columns from 860.dp on, one full-size column below that.
@Composable
private fun BoxWithConstraintsScope.ResultBody(
    ui: SubmitUi,
    name: String,
    result: CheckResult,
    mark: (CheckSection) -> Modifier,
) {
    // At exactly 860.dp the layout is wide; at 859.dp it falls back to one column.
    val wide = maxWidth >= 860.dp
    if (wide) {
        Row(Modifier.fillMaxSize()) {
            // Both columns take equal weight and each passes 560 to readable, while the single
            // narrow column passes 720.
            ResultColumn(ui, Modifier.weight(1f), max = 560) {
                ResultLeftPanel(ui, name, result, mark)
            }
            ResultColumn(ui, Modifier.weight(1f), max = 560) {
                ResultRightPanel(result, ui, mark)
            }
        }
    } else {
        ResultColumn(ui, Modifier.fillMaxSize(), max = 720) {
            ResultNarrowPanel(ui, name, result, mark)
        }
    }
}

// The wide layout's left column: what the check found.
@Composable
private fun ResultLeftPanel(ui: SubmitUi, name: String, result: CheckResult, mark: (CheckSection) -> Modifier) {
    // Order of the left panel: the header, the optional all-clear card, every section with its
    // mark modifier, and the not-checked note last.
    Header(ui, name, result)
    Nothing(result)
    result.sections.forEach { SectionView(ui, it, mark(it)) }
    NotChecked(result)
}

// The wide layout's right column: the copy and the names.
@Composable
private fun ResultRightPanel(result: CheckResult, ui: SubmitUi, mark: (CheckSection) -> Modifier) {
    // The copy card comes before the identity search in both layouts.
    CopyCard(ui)
    IdentityBlock(ui)
}

// The narrow layout: both columns, one below the other.
@Composable
private fun ResultNarrowPanel(ui: SubmitUi, name: String, result: CheckResult, mark: (CheckSection) -> Modifier) {
    // The narrow layout puts both panels in one ResultColumn, so a scene mark from either panel
    // lands in that column's SceneMark.
    ResultLeftPanel(ui, name, result, mark)
    ResultRightPanel(result, ui, mark)
}

/**
 * Shows the document name, what was looked at, and an action that depends on the source. A sample
 * gets a note, a file gets the check-again button, and any other source gets neither.
 */
@Composable
private fun Header(ui: SubmitUi, name: String, result: CheckResult) {
    val colors = Tints.current
    // Collected as state so the header recomposes when the model's source changes.
    val source by ui.model.source.collectAsState()
    Card {
        Text(
            name,
            Modifier.testTag("ui.documentName"),
            color = colors.ink, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Text(result.looked, color = colors.ink2, style = MaterialTheme.typography.bodyMedium)
        if (source == SubmitModel.Source.Sample) {
            IconLine(Icons.Outlined.AutoAwesome, ui.t("sampleNote"), colors.ink2)
        }
        // File is matched by type with is, while Sample is compared with ==.
        if (source is SubmitModel.Source.File) {
            // Runs the check on the same file again.
            OutlinedButton(
                onClick = { ui.launch { checkAgainFromHeader(ui) } },
                modifier = Modifier.testTag("ui.checkAgain")
            ) {
                Icon(Icons.Outlined.Refresh, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(ui.t("checkAgain"))
            }
            Text(ui.t("checkAgainHint"), color = colors.ink2,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Only opens the copy page through ui.show; it reads nothing from the result.
 */
@Composable
private fun CopyCard(ui: SubmitUi) {
    val colors = Tints.current
    Card(Modifier.fillMaxWidth()) {
        Text(ui.t("copyLead"), color = colors.ink2, style = MaterialTheme.typography.bodyMedium)
        Button(onClick = { ui.show(Page.Copy) }, Modifier.testTag("ui.copy")) {
            Icon(Icons.Outlined.FileCopy, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(ui.t("copyOpen"))
        }
    }
}

/**
 * Shows the all-clear message in a card only when result.nothing is set. A null value returns
 * before any card is drawn.
 */
@Composable
private fun Nothing(result: CheckResult) {
    val nothing = result.nothing ?: return
    Card(Modifier.fillMaxWidth()) {
        IconLine(Icons.Outlined.CheckCircle, nothing, Tints.current.ink)
    }
}

/**
 * Unlike Nothing, this note is always drawn, even when its text is empty.
 */
@Composable
private fun NotChecked(result: CheckResult) {
    val notChecked = result.notChecked
    Text(notChecked, style = MaterialTheme.typography.bodySmall, color = Tints.current.ink2)
}

// ── Scene ─────────────────────────────────

internal fun opens(scene: String?, group: CheckGroup): Boolean = when (scene) {
    "leftovers" -> group.key == "highlighted" || group.key == "broken"
    "sample", "paragraph" -> group.key == "noSuchCaption"
    else -> false
}

/**
 * Draws one section as an optional title above a card that holds an optional lead and the groups.
 * The modifier from ResultScreen's mark lambda wraps the outer column, so a marked section is
 * measured with its title included.
 */
@Composable
private fun SectionView(ui: SubmitUi, section: CheckSection, modifier: Modifier = Modifier) {
    val c = Tints.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        section.title?.let {
            Text(it, style = MaterialTheme.typography.titleMedium, color = c.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        }
        Card {
            section.lead?.let {
                Text(
                    it,
                    color = c.ink,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Each group's starting open state comes from opens. Under scene "leftovers" the
            // "highlighted" and "broken" groups start open; under "sample" or "paragraph" only
            // "noSuchCaption" does; under any other scene every group starts closed.
            section.groups.forEachIndexed { index, group ->
                GroupRow(ui, group, opens(ui.scene, group))
                // Dividers go only between groups. With three groups, a divider follows index 0
                // and index 1, and none follows the last.
                if (index < section.groups.lastIndex) {
                    HorizontalDivider(color = c.line)
                }
            }
        }
    }
}

// A group without lines is a plain label; otherwise its header toggles the list of lines.
@Composable
private fun GroupRow(ui: SubmitUi, group: CheckGroup, opened: Boolean) {
    val c = Tints.current
    if (group.lines.isEmpty()) {
        Text(group.label, color = c.ink, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.fillMaxWidth())
        return
    }
    // The state is keyed on group.key, so opened only sets the starting value. A later scene
    // change does not open or close a group already shown, while a group with a different key
    // starts fresh.
    var open by remember(group.key) { mutableStateOf(opened) }
    Column(modifier = Modifier.testTag("ui.group.${group.key}"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().clickable { open = !open }.heightIn(min = 36.dp),
        ) {
            // The label takes the remaining width, which keeps the expand icon at the end of the
            // row.
            Text(group.label, color = c.ink, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Icon(if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, tint = c.accent)
        }
        if (open) {
            // Tapping a line opens its paragraph and passes the group's label to the page as the
            // second argument.
            group.lines.forEach { line ->
                LineRow(line) { ui.show(Page.Paragraph(it, group.label)) }
            }
            if (group.more) Text("…", color = c.ink2)
        }
    }
}

/**
 * Draws one finding line on a soft rounded background. Both the groups and the identity results
 * use it, each passing its own show callback.
 */
@Composable
fun LineRow(line: CheckLine, show: (Int) -> Unit) {
    val c = Tints.current
    val shape = RoundedCornerShape(8.dp)
    val paragraph = line.paragraph

    // A line tied to a paragraph can be tapped to show that paragraph.
    if (paragraph != null) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.soft, shape)
                .clickable { show(paragraph) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                line.text,
                Modifier.weight(1f),
                color = c.ink,
                style = MaterialTheme.typography.bodyMedium
            )
            Icon(
                Icons.Outlined.FindInPage,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = c.accent
            )
        }
    } else {
        // Without a paragraph, the line is plain text in the dimmer ink2 color, with no icon and
        // no tap target.
        Text(
            line.text,
            Modifier
                .fillMaxWidth()
                .background(c.soft, shape)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = c.ink2,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Shows the identity card followed by the privacy note.
 */
@Composable
private fun IdentityBlock(ui: SubmitUi) {
    IdentityCard(ui)
    Text(
        ui.t("documentPrivacy"),
        color = Tints.current.ink2,
        style = MaterialTheme.typography.bodySmall
    )
}

// Identity section of the result screen: a title followed by a card with the identity details.
@Composable
private fun IdentityCard(ui: SubmitUi) {
    val c = Tints.current
    // Both flows are collected here and passed down as State objects, and the helpers below read
    // .value from them.
    val names = ui.model.names.collectAsState()
    val identity = ui.model.identity.collectAsState()

    // This mark makes the column the scroll target for the "names" scene, because scrollsTo maps
    // "names" to "identity".
    Column(
        modifier = Modifier.sceneMark(ui, "identity"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            ui.t("idTitle"),
            modifier = Modifier.padding(top = 4.dp),
            color = c.ink,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Card {
            identityCardContent(ui, c, names, identity, this)
        }
    }
}

@Composable
private fun identityCardContent(
    ui: SubmitUi,
    c: SubmitColors,
    namesState: State<String>,
    identityState: State<IdentityResult?>,
    card: ColumnScope,
) {
    // with(card) only brings the ColumnScope into scope as the receiver. The children end up
    // inside the card because this function is called from within the card's content.
    with(card) {
        Text(ui.t("idAuthors"), color = c.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        // The field is two-way bound: it shows the model's names, and each edit is written back
        // through identityCardNameChanged. The keyboard capitalizes words, and the field shows at
        // least two and at most five lines.
        OutlinedTextField(
            value = identityCardNames(namesState),
            onValueChange = { identityCardNameChanged(ui, it) },
            modifier = Modifier.fillMaxWidth().testTag("ui.names"),
            placeholder = { identityCardNamesPlaceholder(ui) },
            isError = false,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            singleLine = false,
            maxLines = 5,
            minLines = 2,
        )
        // Each tap launches model.search(true) through ui.launch. The call's return value is not
        // used; the card shows whatever the identity flow holds.
        OutlinedButton(
            onClick = { ui.launch(identitySearchAction(ui)) },
            modifier = Modifier.testTag("ui.search"),
        ) {
            Icon(Icons.Outlined.Search, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(ui.t("idSearch"))
        }
        // Nothing is drawn below the button while the identity state is null.
        identityCardResult(identityState)?.let { Found(ui, it) }
    }
}

private fun identityCardNames(namesState: State<String>): String = namesState.value

private fun identityCardNameChanged(ui: SubmitUi, names: String) {
    // Writes straight into the model's names. The field gets the new text back through the
    // collected state on the next recomposition.
    ui.model.names.value = names
}

@Composable
private fun identityCardNamesPlaceholder(ui: SubmitUi) {
    Text(ui.t("idAuthorsHint"))
}

/**
 * Wraps the search in a suspend block of the type ui.launch takes; a new block is built on each
 * tap.
 */
private fun identitySearchAction(ui: SubmitUi): suspend CoroutineScope.() -> Unit = { searchFromIdentityCard(ui) }

private fun identityCardResult(identityState: State<IdentityResult?>): IdentityResult? = identityState.value

/** Identity-card search action. */
private suspend fun searchFromIdentityCard(ui: SubmitUi) = ui.model.search(true)

// Lays out the file and text results of an identity with their labels, values and notes.
@Composable
private fun Found(ui: SubmitUi, identity: IdentityResult) {

    // The file part appears only when identity.file has entries. Each entry's values are joined
    // with " · ", so ["A", "B"] reads "A · B", and an entry with no values shows only its label.
    if (identity.file.isNotEmpty()) {
        Text(
            ui.t("idFile"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
            color = Tints.current.ink, modifier = Modifier.padding(top = 4.dp)
        )
        identity.file.forEach { leak ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(leak.label, style = MaterialTheme.typography.bodyMedium, color = Tints.current.ink)
                if (leak.values.isNotEmpty()) {
                    Text(
                        leak.values.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = Tints.current.attention
                    )
                }
            }
        }
    }
    // The text part appears only when identity.text has lines. Each line goes through LineRow, so
    // only lines with a paragraph number can be tapped.
    if (identity.text.isNotEmpty()) {
        Text(
            ui.t("idText"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
            color = Tints.current.ink, modifier = Modifier.padding(top = 4.dp)
        )
        identity.text.forEach { line ->
            // The paragraph callback only depends on ui, so it is kept across recompositions.
            val show: (Int) -> Unit = remember(ui) { { foundParagraph(ui, it) } }
            LineRow(line, show)
        }
        if (identity.more) Text("…", color = Tints.current.ink2)
    }
    // These two notes do not depend on the lists above; each is shown whenever the model sets it.
    identity.nothing?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Tints.current.ink2) }
    identity.noProperties?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Tints.current.ink2) }
}

/**
 * Opens the paragraph page with the same idText string that heads the text results, in the place
 * where GroupRow passes its group label.
 */
private fun foundParagraph(ui: SubmitUi, number: Int) {
    ui.show(Page.Paragraph(number, ui.t("idText")))
}

/**
 * Shows one paragraph in a sheet. The text and copied states are remembered per page, so opening
 * another paragraph starts empty and not yet copied.
 */
@Composable
fun ParagraphPage(ui: SubmitUi, page: Page.Paragraph) {
    val colors = Tints.current
    val text = remember(page) { mutableStateOf<String?>(null) }
    val copied = remember(page) { mutableStateOf(false) }
    // Runs once per page. It raises the opened signal first, then loads the paragraph by
    // page.index. Until the load returns, text stays null, the sheet shows an empty string, and
    // the copy button is disabled.
    LaunchedEffect(page) {
        ui.model.signals.paragraphOpened()
        text.value = ui.model.paragraph(page.index)
    }
    // The close action hands this page to ui.close.
    SheetPage(ui.t("inTheText"), { ui.close(page) }, ui.t("close")) {
        paragraphSheetContent(page, ui, text, copied, colors, this)
    }
}

@Composable
private fun paragraphSelectableText(c: SubmitColors, textState: MutableState<String?>) {
    // SelectionContainer lets the user select any part of the paragraph, whereas the button below
    // copies only its start.
    SelectionContainer {
        Text(
            paragraphText(textState) ?: "",
            modifier = Modifier.fillMaxWidth().testTag("ui.paragraph"),
            color = c.ink,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun paragraphSheetContent(
    page: Page.Paragraph,
    ui: SubmitUi,
    textState: MutableState<String?>,
    copiedState: MutableState<Boolean>,
    c: SubmitColors,
    sheet: ColumnScope,
) {
    with(sheet) {
        // A null finding draws no line above the text.
        page.finding?.let { finding ->
            Text(finding, color = c.ink2, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        }
        paragraphSelectableText(c, textState)
        // Disabled while the text is null or empty, so the button never copies before the
        // paragraph has loaded.
        OutlinedButton(
            // Copies the paragraph's start; the copied signal is raised only on the first copy.
            onClick = { ui.platform.copyText(startOf(paragraphText(textState) ?: "")); if (!paragraphCopied(copiedState)) ui.model.signals.startCopied(); setParagraphCopied(copiedState, true) },
            enabled = !paragraphText(textState).isNullOrEmpty(),
        ) {
            Icon(Icons.Outlined.ContentCopy, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(ui.t("copyStart"))
        }
        // Once shown, the confirmation stays for the rest of this page, since nothing sets copied
        // back to false. A new page starts unset through remember(page).
        if (paragraphCopied(copiedState)) {
            Text(ui.t("copiedStart"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Plain accessors over the states. Reading .value here during composition still subscribes the
 * calling composable to changes.
 */
private fun paragraphText(textState: MutableState<String?>): String? = textState.value

private fun paragraphCopied(copiedState: MutableState<Boolean>): Boolean = copiedState.value

private fun setParagraphCopied(copiedState: MutableState<Boolean>, copied: Boolean) {
    copiedState.value = copied
}

/** Names a text by its first eight words, or by its first 30 characters if it has at most one word; at most 120 characters. */
fun startOf(text: String): String {
    // Splits only on single spaces and drops empty pieces, so runs of spaces do not count as
    // words. Tabs and line breaks stay inside a word: "a\nb c" gives the two words "a\nb" and "c".
    val words = text.split(' ').filter { it.isNotEmpty() }
    // Example: "one two three four five six seven eight nine" keeps "one two three four five six
    // seven eight". With one word or none, the raw text is cut instead, leading spaces included,
    // so "  title" stays "  title" and "" gives "".
    val start = if (words.size > 1) words.take(8).joinToString(" ") else text.take(30)
    // The 120-character cap only matters in the many-word branch, where eight long words can
    // exceed it; the one-word branch is already at most 30 characters.
    return start.take(120)
}

/** Header action: runs the check again. */
private suspend fun checkAgainFromHeader(ui: SubmitUi) = ui.model.checkAgain()
