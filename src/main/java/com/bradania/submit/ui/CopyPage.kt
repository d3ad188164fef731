/*
 * Builds the screen where the user picks four cleanup steps, makes a copy through the model, reads
 * a report of what changed, and then saves or sends the kept copy or is offered Pro instead. The
 * choices and the copy state come from model flows, and each switch writes a changed CopyChoices
 * back with setCopyChoices. Entering the "copy" scene or pressing the make button calls
 * copyPageMakeCopy. Each change of the copy state clears the save message and scrolls the page
 * down. reportLines and countLine turn the CopyReport into localized lines that cover only the
 * chosen steps.
 */
package com.bradania.submit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.CopyChoices
import com.bradania.submit.core.CopyReport
import com.bradania.submit.core.SubmitModel
import kotlinx.coroutines.delay
import java.text.NumberFormat
import java.util.Locale

/**
 * コピーを作る面。
 */
@Composable
fun CopyPage(ui: SubmitUi) {
  val c = Tints.current
  val model = ui.model
  val choices by model.copyChoices.collectAsState()
  val copyState by model.copyState.collectAsState()
  // The State object itself is kept so it can be handed to copyPageMakeCopy, while purchase below
  // reads its value during composition.
  val purchaseState = ui.platform.purchases.state.collectAsState()
  val purchase by purchaseState
  val scroll = rememberScrollState()
  // The State holds a translation key for the save status message, or null when there is none. It
  // is passed whole to copyPageSaveCopy, and a non-null value after that call is taken to mean the
  // copy was saved.
  val keptState = remember { mutableStateOf<String?>(null) }
  var kept by keptState
  // Remembered so the areas marked with edges.mark and the scroll stop it computes survive
  // recomposition.
  val edges = remember { SceneEdges() }
  val density = LocalDensity.current

  // 面を閉じるときにモデルへ知らせる
  DisposableEffect(Unit) { CopyPageDropOnDispose(model) }

  // Pro ならコピーを保管しておく
  LaunchedEffect(purchase.isPro) {
    // Keyed on isPro, so this runs on first composition and on every change. Turning Pro off does
    // not undo keepCopy.
    if (purchase.isPro) model.keepCopy(true)
  }

  // 作り終えたか断られたら下までスクロールする
  LaunchedEffect(copyState) {
    // Any new copy state clears the old save message, so a status from an earlier copy is not
    // shown under a new one.
    kept = null
    if (copyState is SubmitModel.CopyState.Made || copyState is SubmitModel.CopyState.Refused) {
      // In the "copy" scene it waits 200 ms and then jumps to the offset from edges.stop, with
      // margins converted to pixels. At density 2, for example, those margins are 40 px and 24 px.
      // Any other scene animates to the very bottom.
      if (ui.scene == "copy") {
        delay(200)
        scroll.scrollTo(edges.stop(scroll.maxValue, with(density) { 20.dp.toPx() }, with(density) { 12.dp.toPx() }))
      } else scroll.animateScrollTo(scroll.maxValue)
    }
  }

  // 入ってきたときはコピーを作る
  LaunchedEffect(ui.scene) {
    // Only an Idle state triggers this, so coming back to the scene after a copy was made or
    // refused does not make it again. All four steps are switched on first.
    if (ui.scene == "copy" && copyState == SubmitModel.CopyState.Idle) {
      model.setCopyChoices(CopyChoices(true, true, true, true))
      copyPageMakeCopy(model, purchaseState)
    }
  }

  // The same scroll state is passed in, so the scrolling effects above move this sheet.
  SheetPage(ui.t("copyTitle"), onClose = { ui.close(Page.Copy) }, closeLabel = ui.t("close"), scroll = scroll) {
    Text(ui.t("copyIntro"), edges.mark(ui, "intro"), color = c.ink2, style = MaterialTheme.typography.bodyMedium)

    Card(modifier = edges.mark(ui, "choices")) {
      // Each switch shows the model's current choices and replaces only its own field, leaving the
      // other three unchanged.
      Choice(ui, "copyAccept", choices.acceptChanges, "accept") { model.setCopyChoices(choices.copy(acceptChanges = it)) }
      HorizontalDivider(color = c.line)
      Choice(ui, "copyComments", choices.removeComments, "comments", modifier = edges.mark(ui, "comments")) { model.setCopyChoices(choices.copy(removeComments = it)) }
      HorizontalDivider(color = c.line)
      Choice(ui, "copyLines", choices.lineNumbers, "lines", modifier = edges.mark(ui, "lines")) { model.setCopyChoices(choices.copy(lineNumbers = it)) }
      HorizontalDivider(color = c.line)
      Choice(ui, "copyAnonymous", choices.anonymous, "anonymous", modifier = edges.mark(ui, "anonymous")) { model.setCopyChoices(choices.copy(anonymous = it)) }
      // The note about anonymity appears only while that step is on.
      if (choices.anonymous) {
        Text(ui.t("copyAnonymousNote"), edges.mark(ui, "note"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
      }
    }

    // 何も選んでいないコピーは作れない
    val busy = copyState == SubmitModel.CopyState.Making
    // The click runs in a coroutine from ui.launch. It is disabled while Making, which blocks a
    // second copy during the first.
    Button(
      onClick = { ui.launch { copyPageMakeCopy(model, purchaseState) } },
      modifier = Modifier.fillMaxWidth().testTag("ui.copy.make").then(edges.mark(ui, "make")),
      enabled = !choices.isEmpty && !busy,
    ) {
      Icon(Icons.Outlined.FileCopy, null)
      Spacer(Modifier.width(8.dp))
      Text(ui.t("copyMake"))
    }
    // Tells the user why the button is disabled.
    if (choices.isEmpty) Text(ui.t("copyNothingChosen"), color = c.ink2, style = MaterialTheme.typography.bodySmall)

    // Binding the state to a val lets the Refused and Made branches read its key and report
    // through a smart cast.
    when (val state = copyState) {
      SubmitModel.CopyState.Idle -> {}
      SubmitModel.CopyState.Making -> Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = c.accent, strokeWidth = 2.dp)
        Text(ui.t("copyMaking"), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
      }
      is SubmitModel.CopyState.Refused -> IconLine(Icons.Outlined.WarningAmber, ui.t(state.key),
        color = c.attention, modifier = Modifier.testTag("ui.copy.refused"))
      is SubmitModel.CopyState.Made -> Card(modifier = edges.mark(ui, "report")) {
        IconLine(Icons.Outlined.Verified, ui.t("copySameWords"), color = c.ink, strong = true,
          modifier = Modifier.testTag("ui.copy.same"))
        // This uses the current choices, not the ones the copy was made with, so changing a switch
        // after making the copy changes which report lines appear.
        for (line in reportLines(ui, choices, state.report)) Text(line, color = c.ink2, style = MaterialTheme.typography.bodyMedium)

        // 匿名にしたのに本文に名前が残っていれば注意を出す
        val identity by model.identity.collectAsState()
        // The warning shows when anonymity is chosen and the model's identity text is neither null
        // nor empty.
        if (choices.anonymous && !identity?.text.isNullOrEmpty()) {
          IconLine(Icons.Outlined.WarningAmber, ui.t("copyNamesInText"), color = c.attention)
        }

        // 保管済みなら保存と送信のボタンを出す
        if (state.kept) {
          // When copyBytes is null, both buttons return without doing anything.
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
              val bytes = model.copyBytes ?: return@Button
              ui.launch {
                // Cleared first, so that only a value set during this save counts as success.
                kept = null
                // A thrown error or a cancelled dialog count as not saved.
                runCatching { copyPageSaveCopy(ui, bytes, model, keptState) }
                val saved = kept != null
                // Pro is read fresh from the purchase flow, not from the composed value. A saved
                // copy without Pro has its bytes dropped, which disables both buttons afterwards.
                // A successful save with Pro keeps whatever message the save set.
                if (saved && !ui.platform.purchases.state.value.isPro) {
                  model.copyBytes = null
                  kept = "copySavedAndForgotten"
                } else if (!saved) kept = "copyNotSaved"
              }
            }, modifier = Modifier.fillMaxWidth().testTag("ui.copy.save")) {
              Icon(Icons.Outlined.Save, null)
              Spacer(Modifier.width(8.dp))
              Text(ui.t("copySave"))
            }
            // Shown only when the platform can send a copy. Failures are swallowed and no status
            // message is set.
            if (ui.platform.canSendCopy) OutlinedButton(
              onClick = {
                val bytes = model.copyBytes ?: return@OutlinedButton
                ui.launch {
                  // A thrown error counts as not sent.
                  runCatching { copyPageShareCopy(ui, bytes, model) }
                }
              },
              modifier = Modifier.fillMaxWidth().testTag("ui.copy.send"),
            ) {
              Icon(Icons.AutoMirrored.Outlined.Send, null)
              Spacer(Modifier.width(8.dp))
              Text(ui.t("copySend"))
            }
            // Shows the status key when there is one, in the accent color, and otherwise the hint.
            Text(ui.t(kept ?: "copyKeptHint"),
              color = if (kept != null) c.accent else c.ink2, style = MaterialTheme.typography.bodySmall)
          }
        } else if (!model.mayKeepCopy(purchase.isPro)) {
          // 保管できないときは Pro への案内を出す
          Button(onClick = { ui.show(Page.Paywall("copy")) }, modifier = Modifier.fillMaxWidth().testTag("ui.copy.pro"),
          ) {
            Icon(Icons.Outlined.LockOpen, null)
            Spacer(Modifier.width(8.dp))
            Text(ui.t("copyGetPro"))
          }
          // When the copy is not kept but mayKeepCopy allows keeping it, neither this note nor the
          // Pro button appears.
          Text(ui.t("copyProNote"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
        }
      }
    }
  }
}

/**
 * A stateless row: the caller supplies the value and handles onChange. The label's weight of 1f
 * pushes the switch to the end, and the switch's test tag is built from id.
 */
@Composable
private fun Choice(ui: SubmitUi, labelKey: String, value: Boolean, id: String, modifier: Modifier = Modifier, onChange: (Boolean) -> Unit) {
  val c = Tints.current
  Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(ui.t(labelKey), Modifier.weight(1f), color = c.ink, style = MaterialTheme.typography.bodyLarge)
    Switch(checked = value, onCheckedChange = onChange, modifier = Modifier.testTag("ui.copy.$id"),
      colors = SwitchDefaults.colors(checkedTrackColor = c.accent))
  }
}

/** 整え方の報告。選ばなかった工程は書かない */
fun reportLines(ui: SubmitUi, choices: CopyChoices, report: CopyReport): List<String> {
  // Integer formatting follows the model's language tag, so grouping separators are localized;
  // 1234 in English becomes "1,234".
  val numbers = NumberFormat.getIntegerInstance(Locale.forLanguageTag(ui.model.language))
  // Lines follow a fixed order: changes, comments, line numbers, identity, citations. The
  // line-number line carries no count.
  return buildList {
    if (choices.acceptChanges) add(countLine(ui, numbers, "copyReportChanges", report.changesAccepted))
    if (choices.removeComments) add(countLine(ui, numbers, "copyReportComments", report.commentsRemoved))
    if (choices.lineNumbers) add(ui.t("copyReportLines"))
    if (choices.anonymous) {
      // The identity line appears even when the count is 0, but the citations line only when at
      // least one citation was unlinked.
      add(countLine(ui, numbers, "copyReportIdentity", report.identityRemoved))
      if (report.citationsUnlinked > 0) add(countLine(ui, numbers, "copyReportCitations", report.citationsUnlinked))
    }
  }
}

/**
 * Every "{count}" in the translated text is replaced with the formatted number, so 3 in a text
 * holding "{count}" gives "3" in its place. A text without the placeholder is returned unchanged.
 */
private fun countLine(ui: SubmitUi, numbers: NumberFormat, key: String, count: Int) =
  ui.t(key).replace("{count}", numbers.format(count))
