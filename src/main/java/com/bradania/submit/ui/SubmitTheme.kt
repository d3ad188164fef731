/*
 * Holds a light and a dark palette and a theme that hands the chosen one to content through
 * LocalSubmitColors while copying its colours into a Material 3 scheme, so Material components and
 * code that reads the palette directly draw with the same colours. A padded card and a
 * width-capping modifier build on the theme.
 */
package com.bradania.submit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light is also the default of LocalSubmitColors, so content composed outside SubmitTheme still
 * reads the light palette.
 */
private val Light = SubmitColors(
  accent = Color(0xFF1F5FAD),
  mark = Color(0xFF1F5FAD),
  ground = Color(0xFFF4F5F7),
  surface = Color(0xFFFFFFFF),
  line = Color(0xFFD9DCE1),
  soft = Color(0xFFE8EEF7),
  ink = Color(0xFF1A1C1F),
  ink2 = Color(0xFF5A6069),
  attention = Color(0xFFB3261E),
)

private val Dark = SubmitColors(
  accent = Color(0xFF9CC2F5),
  mark = Color(0xFF9CC2F5),
  ground = Color(0xFF121417),
  surface = Color(0xFF1E2125),
  line = Color(0xFF3A3F46),
  soft = Color(0xFF26303D),
  ink = Color(0xFFE9EBEE),
  ink2 = Color(0xFFAEB4BC),
  attention = Color(0xFFF2B8B5),
)

/** The palette in force, set by [SubmitTheme]. */
val LocalSubmitColors = staticCompositionLocalOf { Light }

/** The app's palette, light or [dark], with Material 3 coloured to match. */
@Composable
fun SubmitTheme(dark: Boolean, content: @Composable () -> Unit) {
  val c = if (dark) Dark else Light
  // Starting from Material's own light or dark scheme keeps every role not set here at Material's
  // default for that mode; onPrimary takes the surface colour and outline reuses ink2.
  val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
    primary = c.accent,
    onPrimary = c.surface,
    background = c.ground,
    onBackground = c.ink,
    surface = c.surface,
    onSurface = c.ink,
    onSurfaceVariant = c.ink2,
    outline = c.ink2,
    error = c.attention,
  )
  // The palette is provided around MaterialTheme so the content sees both, and as a static local a
  // change of palette recomposes everything beneath it.
  CompositionLocalProvider(LocalSubmitColors provides c) {
    MaterialTheme(colorScheme = scheme, content = content)
  }
}

/** The app's own card: a surface with padding that stacks its content. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
  val c = Tints.current
  Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = c.surface, contentColor = c.ink) {
    // spacedBy puts the 12 dp only between children, not before the first or after the last.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
  }
}

/** Full width up to [max] dp, so lines stay short enough to read. */
fun Modifier.readable(max: Int): Modifier = widthIn(max = max.dp).fillMaxWidth()
