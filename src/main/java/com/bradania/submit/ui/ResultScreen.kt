package com.bradania.submit.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.CheckResult
import com.bradania.submit.core.CheckSection
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

// The scene mark of the enclosing result column, if any.
private val LocalSceneMark = staticCompositionLocalOf<SceneMark?> { null }

/**
 * The result stage. The first section with a title is the leftovers part, which a scene can
 * point at.
 */
@Composable
fun ResultScreen(ui: SubmitUi, name: String, result: CheckResult) {
    // Matched by identity; with no titled section nothing carries the mark.
    val leftovers = result.sections.firstOrNull { it.title != null }
    // Only the leftovers part carries the mark.
    val mark = remember(ui, leftovers) {
        { section: CheckSection ->
            Modifier.sceneMark(ui, if (section === leftovers) "leftovers" else null)
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        CardBody(ui, name, result, mark)
    }
}

// The part a scene scrolls to, or null when the scene doesn't scroll.
private fun scrollsTo(scene: String?): String? = when (scene) {
    "leftovers" -> "leftovers"
    "names" -> "identity"
    else -> null
}

// Records this element as the column's scroll target when the current scene points at [name].
private fun Modifier.sceneMark(ui: SubmitUi, name: String?): Modifier =
    if (name != null && scrollsTo(ui.scene) == name) {
        composed {
            // composed reads the nearest column's mark here; outside one it is null and nothing is
            // recorded.
            val mark = LocalSceneMark.current
            Modifier.onGloballyPositioned { mark?.part = it }
        }
    } else {
        this
    }

@Composable
private fun ResultColumn(
    ui: SubmitUi,
    modifier: Modifier,
    max: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scroll = rememberScrollState()
    val mark = remember { SceneMark() }
    // Recorded before verticalScroll, so these coordinates stay fixed while the content scrolls.
    Box(
        modifier.onGloballyPositioned { mark.column = it }.verticalScroll(scroll),
        contentAlignment = Alignment.TopCenter,
    ) {
        CompositionLocalProvider(LocalSceneMark provides mark) {
            Column(Modifier.widthIn(max = max.dp)) { content() }
        }
    }
    if (scrollsTo(ui.scene) != null) {
        LaunchedEffect(ui.sceneSettled) {
            // Keyed on sceneSettled, so this reruns and scrolls once it turns true.
            if (!ui.sceneSettled) return@LaunchedEffect
            delay(300) // let the layout finish moving before asking where anything is
            // Stale coordinates are detached and can't be measured; then nothing scrolls.
            val column = mark.column?.takeIf { it.isAttached } ?: return@LaunchedEffect
            val part = mark.part?.takeIf { it.isAttached } ?: return@LaunchedEffect
            // Offsets are relative to the unscrolled box, so the current scroll is added: at
            // scroll 200 with the part 150 below the top, scrollTo(350) brings the part to the
            // top.
            scroll.scrollTo(scroll.value + column.localPositionOf(part, Offset.Zero).y.roundToInt())
        }
    }
}
