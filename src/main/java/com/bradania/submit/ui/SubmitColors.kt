package com.bradania.submit.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** The colours of one palette. */
@Immutable
data class SubmitColors(
  val accent: Color,
  /** the selection mark */
  val mark: Color,
  val ground: Color,
  val surface: Color,
  val line: Color,
  val soft: Color,
  val ink: Color,
  val ink2: Color,
  val attention: Color,
)
