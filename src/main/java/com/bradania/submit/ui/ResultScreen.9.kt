package com.bradania.submit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.CheckGroup
import com.bradania.submit.core.CheckLine
import com.bradania.submit.core.CheckResult
import com.bradania.submit.core.CheckSection
import com.bradania.submit.core.SubmitModel

@Composable
private fun Header(ui: SubmitUi, name: String, result: CheckResult) {
    val colors = Tints.current
    // Reading through the delegate makes the header recompose when the source changes.
    val source by ui.model.source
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
        // Checking again needs a file to re-read, so the button appears only for file sources.
        if (source is SubmitModel.Source.File) {
            // Runs the check on the same file again.
            OutlinedButton(
                onClick = { ui.launch { ui.checkAgain() } },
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
 * A group opens only when it has findings and has not passed, so a passed group with findings
 * stays closed. `scene` does not affect the result.
 */
private fun opens(scene: String, group: CheckGroup): Boolean =
    group.findings.isNotEmpty() && !group.passed

@Composable
private fun Nothing(result: CheckResult) {
    // When the result has no such message, the composable returns early and draws no card.
    val nothing = result.nothing ?: return
    Card(Modifier.fillMaxWidth()) {
        IconLine(Icons.Outlined.CheckCircle, nothing, Tints.current.ink)
    }
}

@Composable
private fun NotChecked(result: CheckResult) {
    // With a null message nothing is drawn, not even an empty card.
    val notChecked = result.notChecked ?: return
    val colors = Tints.current
    Card(Modifier.fillMaxWidth()) {
        IconLine(Icons.Outlined.Info, notChecked, colors.ink2)
    }
}

@Composable
private fun SectionView(ui: SubmitUi, section: CheckSection, modifier: Modifier = Modifier) {
    val colors = Tints.current
    Column(modifier) {
        Card {
            section.lead?.let {
                Text(
                    it,
                    color = colors.ink,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            section.groups.forEachIndexed { index, group ->
                GroupRow(ui, group, opens(ui.scene, group))
                // Dividers go only between groups, so a single group gets none and no divider
                // follows the last one.
                if (index < section.groups.lastIndex) {
                    HorizontalDivider(color = colors.line)
                }
            }
        }
    }
}

@Composable
private fun GroupRow(ui: SubmitUi, group: CheckGroup, opened: Boolean) {
    val colors = Tints.current
    Row(
        Modifier
            .fillMaxWidth()
            .then(Modifier.padding(vertical = 2.dp)),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            group.label,
            color = colors.ink, modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
        // With no findings the row shows a check icon instead of a count and arrow, and nothing
        // can open below it.
        if (group.findings.isEmpty()) {
            Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = colors.ink2)
        } else {
            // The count is red only for a failed group. A passed group still shows its count, in
            // the secondary tint.
            Text(group.findings.size.toString(), fontWeight = FontWeight.Bold,
                color = if (group.passed) colors.ink2 else Tints.Red)
            Icon(
                if (opened) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null, tint = colors.ink2
            )
        }
    }
    // This row has no toggle of its own. Findings are listed only when the caller passes `opened`
    // as true.
    if (opened) Column(
        Modifier.padding(start = 8.dp, bottom = 8.dp, end = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        group.findings.forEach {
            // Inside this lambda `it` is the paragraph number that LineRow passes to `show`, not
            // the CheckLine from the outer forEach.
            LineRow(it) { ui.show(Page.Paragraph(it, group.label)) }
        }
    }
}

@Composable
fun LineRow(line: CheckLine, show: (Int) -> Unit) {
    val colors = Tints.current
    // The row is tappable only when the line has a paragraph, and `show` receives that paragraph
    // number.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (line.paragraph != null) Modifier.clickable { show(line.paragraph) } else Modifier)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            if (line.positive) Icons.Outlined.CheckCircle else Icons.Outlined.Info,
            contentDescription = null,
            tint = if (line.positive) colors.ink else Tints.Red,
            modifier = Modifier.size(18.dp).padding(top = 2.dp)
        )
        // The weight makes the text fill the leftover width, which keeps the chevron at the end of
        // the row.
        Column(Modifier.weight(1f)) {
            Text(line.text, color = colors.ink, style = MaterialTheme.typography.bodyMedium)
            line.tip?.let {
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Tints.Amber.copy(alpha = 0.12f))
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(Icons.Outlined.Lightbulb, contentDescription = null,
                        tint = Tints.Amber, modifier = Modifier.size(14.dp))
                    Text(it, color = colors.ink2, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The chevron needs a paragraph and either a positive line or a tip. A non-positive line
        // without a tip can still be tapped when it has a paragraph, but it shows no chevron.
        if (line.paragraph != null && (line.positive || line.tip != null)) {
            Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = colors.ink2)
        }
    }
}

@Composable
private fun IdentityBlock(ui: SubmitUi) {
    IdentityCard(ui)
}

@Composable
private fun IdentityCard(ui: SubmitUi) {
    val authors by ui.model.names
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = authors,
                onValueChange = { ui.model.names.value = it },
                label = { Text(ui.t("idAuthorsHint")) },
                singleLine = true, modifier = Modifier.weight(1f)
            )
        }
    }
}
