package com.bradania.submit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.submit.core.CheckGroup
import com.bradania.submit.core.CheckResult
import com.bradania.submit.core.CheckSection

@Composable
private fun Header(ui: SubmitUi, name: String, result: CheckResult) {
    val c = Tints.current
    // Collected as state so the header recomposes and swaps badge or stamp when the model's source
    // changes.
    val source by ui.model.source.collectAsState()
    Card {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ScanFrame(Modifier.size(46.dp), c.accent, c) {
                    Text(
                        "Aa", color = c.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.rotate(-9f)
                    )
                }
                Text(name, style = MaterialTheme.typography.headlineSmall, color = c.ink)
            }
            when (source) {
                // A pasted source shows the manual-review badge in place of the standard stamp,
                // even when result.standard is set.
                SourceTruth.Pasted -> {
                    Row(
                        Modifier.clip(RoundedCornerShape(8.dp)).background(c.accentBg).border(1.dp, c.accentLine, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("◇", color = c.accentInk, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Text("Manual review — from what you pasted", style = MonoText, color = c.accentInk)
                    }
                }
                else -> {
                    // For any other source the stamp row appears only when result.standard is
                    // non-null. Otherwise the header ends after the name.
                    result.standard?.let {
                        Row(
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) { StampMark(it, c) }
                    }
                }
            }
        }
    }
}

@Composable
private fun CopyCard(ui: SubmitUi) {
    val c = Tints.current
    Card {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight(1f) gives the cell all width the two buttons leave, so the buttons keep their
            // natural size.
            Cell("Selected", ui.selected, mono = false, modifier = Modifier.weight(1f))
            SecondaryButton("Copy") { ui.copy() }
            SecondaryButton("Copy all") { ui.copyAll() }
        }
    }
}

@Composable
private fun Nothing(result: CheckResult) {
    // Returns before drawing anything when result.nothing is null, so no empty card is left in the
    // layout.
    val nothing = result.nothing ?: return
    Card { Text(nothing) }
}

@Composable
private fun NotChecked(result: CheckResult) {
    val notChecked = result.notChecked
    Text(notChecked, style = MaterialTheme.typography.bodySmall, color = Tints.current.ink2)
}

// ── Scene ─────────────────────────────────

private fun opens(scene: String?, group: CheckGroup): Boolean = when (scene) {
    "leftovers" -> group.key == "highlighted" || group.key == "broken"
    "sample", "paragraph" -> group.key == "noSuchCaption"
    else -> false
}

@Composable
private fun SectionView(ui: SubmitUi, section: CheckSection, modifier: Modifier = Modifier) {
    val c = Tints.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A section without a title starts directly with its card.
        section.title?.let {
            Text(it, style = MaterialTheme.typography.titleMedium, color = c.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        }
        Card { section.groups.forEachIndexed { i, group ->
            if (i > 0) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.hairline.copy(alpha = 0.55f)))
            }
            GroupView(ui, group)
        } }
    }
}
