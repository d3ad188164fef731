package com.bradania.submit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.bradania.submit.core.CheckResult

/**
 * Defaults to null, so sceneMark and ResultColumn add no position callbacks unless a SceneMark is
 * provided. Being static, changing the provided value recomposes everything below the provider.
 */
private val LocalSceneMark: ProvidableCompositionLocal<SceneMark?> = staticCompositionLocalOf { null }

// Two side-by-side columns from 860.dp on, one full-size column below that.
@Composable
private fun BoxWithConstraintsScope.ResultBody(
    ui: SubmitUi,
    name: String,
    result: CheckResult,
    mark: (LayoutCoordinates) -> Unit,
) {
    val wide = maxWidth >= 860.dp
    if (wide) {
        Row(Modifier.fillMaxSize()) {
            // Equal weights split the width evenly, and each column passes a cap of 560 instead of
            // the single column's 720.
            ResultColumn(ui, Modifier.weight(1f), max = 560) {
                ResultLeftPanel(ui, name, result, mark)
            }
            ResultColumn(ui, Modifier.weight(1f), max = 560) {
                ResultRightPanel(result, ui, mark)
            }
        }
    } else {
        ResultColumn(ui, Modifier.fillMaxSize(), max = 720) {
            ResultNarrowPanel(ui, name, result, mark)
        }
    }
}

// Reports the element's position to the current scene mark, if one is provided.
private fun Modifier.sceneMark(): Modifier = composed {
    val mark = LocalSceneMark.current
    if (mark == null) {
        this
    } else {
        onGloballyPositioned(
            remember(mark) { { coordinates: LayoutCoordinates -> mark.setPart(coordinates) } }
        )
    }
}

@Composable
private fun ResultColumn(
    ui: SubmitUi,
    modifier: Modifier,
    max: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Columns report through setColumn, while elements using sceneMark report through setPart.
    val mark = LocalSceneMark.current
    Box(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .then(
                if (mark == null) {
                    // The empty Modifier leaves the chain unchanged when no mark is provided.
                    Modifier
                } else {
                    Modifier.onGloballyPositioned(
                        remember(mark) { { coordinates: LayoutCoordinates -> mark.setColumn(coordinates) } }
                    )
                }
            ),
    ) {
        Column(
            Modifier
                .readable(max)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
