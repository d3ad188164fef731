package com.bradania.submit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Identity section of the result screen: a title followed by a card with the identity details.
@Composable
private fun IdentityCard(ui: SubmitUi) {
  val c = Tints.current
  // Both flows are collected here as State and handed on unread, so their values are read inside
  // the card content rather than in this function.
  val names = ui.model.names.collectAsState()
  val identity = ui.model.identity.collectAsState()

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
      // The Card content's receiver is passed explicitly because identityCardContent takes it as a
      // parameter.
      identityCardContent(ui, c, names, identity, this)
    }
  }
}
