package com.bradania.submit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.CheckLine

@Composable
fun LineRow(line: CheckLine, show: (Int) -> Unit) {
    val c = Tints.current
    val shape = RoundedCornerShape(8.dp)
    // Copied to a local so the null check smart-casts it to Int, which lets the click lambda pass
    // it to show.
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

@Composable
private fun IdentityBlock(ui: SubmitUi) {
    IdentityCard(ui)
    Text(
        ui.t("documentPrivacy"),
        color = Tints.current.ink2,
        style = MaterialTheme.typography.bodySmall
    )
}
