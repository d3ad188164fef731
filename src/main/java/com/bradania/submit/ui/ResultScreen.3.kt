package com.bradania.submit.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.CheckGroup

// A group without lines is a plain label; otherwise its header toggles the list of lines.
@Composable
private fun GroupRow(ui: SubmitUi, group: CheckGroup, opened: Boolean) {
    val c = Tints.current
    // An empty group gets no test tag, no icon and no toggle.
    if (group.lines.isEmpty()) {
        Text(group.label, color = c.ink, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.fillMaxWidth())
        return
    }
    // Keyed on the group key, so a different group starts over from its own opened value; for the
    // same key, later changes to opened are ignored and the user's toggle stays.
    var open by remember(group.key) { mutableStateOf(opened) }
    Column(modifier = Modifier.testTag("ui.group.${group.key}"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().clickable { open = !open }.heightIn(min = 36.dp),
        ) {
            // Weight 1f fills the row, pushing the icon to the end.
            Text(group.label, color = c.ink, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Icon(if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, tint = c.accent)
        }
        if (open) {
            group.lines.forEach { line ->
                LineRow(line) { ui.show(group, it) }
            }
            // The ellipsis shows only while open and only when more is set, after the listed
            // lines.
            if (group.more) Text("…", color = c.ink2)
        }
    }
}
