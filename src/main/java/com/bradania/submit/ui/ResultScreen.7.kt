package com.bradania.submit.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ParagraphPage(ui: SubmitUi, page: Page.Paragraph) {
    val colors = Tints.current
    // Keyed on page, so both states reset to loading and not-copied when another paragraph opens.
    var text by remember(page) { mutableStateOf<String?>(null) }
    var copied by remember(page) { mutableStateOf(false) }
    LaunchedEffect(page) {
        ui.model.signals.paragraphOpened()
        text = ui.model.paragraph(page.index)
    }
    SheetPage(ui.t("inTheText"), { ui.close(page) }, ui.t("close")) {
        // Copied to a local so the smart cast from String? holds, since a delegated state property
        // cannot be smart-cast.
        val content = text
        when {
            content == null -> Text(
                ui.t("statusRunning"),
                modifier = Modifier.padding(24.dp),
                color = colors.secondaryText,
                fontSize = 14.sp,
            )
            // An empty result means the paragraph is turned off; null means it is still loading.
            content.isEmpty() -> Text(
                ui.t("paragraphOff"),
                modifier = Modifier.padding(24.dp),
                color = colors.secondaryText,
                fontSize = 14.sp,
            )
            else -> {
                Text(
                    ui.t("thisText"),
                    modifier = Modifier.padding(start = 22.dp, end = 22.dp, top = 18.dp),
                    color = colors.secondaryText,
                    fontSize = 12.sp,
                )
                Text(
                    "“$content”",
                    modifier = Modifier.padding(22.dp),
                    fontFamily = FontFamily.Serif,
                    fontSize = 15.sp,
                    lineHeight = 23.sp,
                    fontStyle = FontStyle.Italic,
                )
                SubmitButton(
                    text = if (copied) {
                        ui.t("copied")
                    } else {
                        ui.t("copyText")
                    },
                    modifier = Modifier.padding(start = 22.dp, end = 22.dp, bottom = 20.dp).fillMaxWidth(),
                    tint = if (copied) colors.scoreGreen else colors.brand,
                    textColor = Color.White,
                    onClick = { ui.copyToClipboard(content); copied = true },
                )
                Text(
                    ui.t("goldHint"),
                    modifier = Modifier.padding(start = 22.dp, end = 22.dp, bottom = 14.dp),
                    color = colors.secondaryText,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

/** Names a text by its first eight words, or by its first 30 characters if it has at most one word; at most 120 characters. */
fun startOf(text: String): String {
    // Only plain spaces split words, so a tab or newline stays inside a word; runs of spaces yield
    // no empty words.
    val words = text.split(' ').filter { it.isNotEmpty() }
    // "a b c d e f g h i j" gives "a b c d e f g h"; an empty text gives "".
    val start = if (words.size > 1) words.take(8).joinToString(" ") else text.take(30)
    return start.take(120)
}
