package com.bradania.submit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.IdentityResult

// Lays out the file and text results of an identity with their labels, values and notes.
@Composable
private fun Found(ui: SubmitUi, identity: IdentityResult) {

    // The heading appears only when there is at least one file result, so an empty list leaves no
    // stray label.
    if (identity.file.isNotEmpty()) {
        Text(
            ui.t("idFile"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
            color = Tints.current.ink, modifier = Modifier.padding(top = 4.dp)
        )
        identity.file.forEach { leak ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(leak.label, style = MaterialTheme.typography.bodyMedium, color = Tints.current.ink)
                // A result with no values shows just its label; values are joined as "a · b".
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
    if (identity.text.isNotEmpty()) {
        Text(
            ui.t("idText"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
            color = Tints.current.ink, modifier = Modifier.padding(top = 4.dp)
        )
        identity.text.forEach { line ->
            // The reveal callback only depends on ui, so it is kept across recompositions.
            val show: (Int) -> Unit = remember(ui) { { ui.p.revealLine(ui.selectedId, it) } }
            LineRow(line, show)
        }
        // The ellipsis sits inside the text branch, so when identity.more is set but there are no
        // text lines, no marker is shown.
        if (identity.more) Text("…", color = Tints.current.ink2)
    }
    // These notes show whenever they are non-null, independent of the sections above.
    identity.nothing?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Tints.current.ink2) }
    identity.noProperties?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Tints.current.ink2) }
}
