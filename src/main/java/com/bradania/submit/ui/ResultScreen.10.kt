package com.bradania.submit.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.IdentityResult

@Composable
private fun identityCardContent(
    ui: SubmitUi,
    c: SubmitColors,
    namesState: State<String>,
    identityState: State<IdentityResult?>,
    card: ColumnScope,
) {
    with(card) {
        Text(ui.t("idAuthors"), color = c.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        // The field grows from two to five lines and capitalizes each word for typed names. It
        // never shows an error state.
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
        OutlinedButton(
            onClick = { ui.launch(identitySearchAction(ui)) },
            modifier = Modifier.testTag("ui.search"),
        ) {
            // The icon has no content description because the text beside it already labels the
            // button.
            Icon(Icons.Outlined.Search, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(ui.t("idSearch"))
        }
        // When the result is null, no Found block is drawn.
        identityCardResult(identityState)?.let { Found(ui, it) }
    }
}

private fun foundParagraph(ui: SubmitUi, number: Int) {
    ui.show(Page.Paragraph(number, ui.t("idText")))
}

@Composable
private fun paragraphSelectableText(c: SubmitColors, textState: MutableState<String?>) {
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
        // The heading appears only when the page carries a finding.
        page.finding?.let { finding ->
            Text(finding, color = c.ink2, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        }
        paragraphSelectableText(c, textState)
        // Disabled while the text is null or empty. The click reads the copied flag before setting
        // it; setting it first would mean the signal never fires.
        OutlinedButton(
            // Copies the paragraph's start; the copied signal is raised only on the first copy.
            onClick = { ui.platform.copyText(startOf(paragraphText(textState) ?: "")); if (!paragraphCopied(copiedState)) ui.model.signals.startCopied(); setParagraphCopied(copiedState, true) },
            enabled = !paragraphText(textState).isNullOrEmpty(),
        ) {
            Icon(Icons.Outlined.ContentCopy, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(ui.t("copyStart"))
        }
        // Nothing here resets the flag, so after the first copy this confirmation stays shown for
        // later copies too.
        if (paragraphCopied(copiedState)) {
            Text(ui.t("copiedStart"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
        }
    }
}
