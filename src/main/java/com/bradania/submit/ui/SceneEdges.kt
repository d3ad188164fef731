/*
 * Records where named parts sit while the scene is "copy", then turns them into offsets from the
 * "intro" part, so stop returns max until mark has tagged positioned layouts.
 */
package com.bradania.submit.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import kotlin.math.roundToInt

/** Where each labelled part edge meets the root coordinate space. */
class SceneEdges {
    /**
     * Keyed by name, so a repeated name replaces the earlier coordinates.
     */
    private val parts = mutableMapOf<String, LayoutCoordinates>()
    fun mark(ui: SubmitUi, name: String): Modifier =
        if (ui.scene != "copy") Modifier
        else Modifier.onGloballyPositioned { parts[name] = it }
    fun stop(max: Int, top: Float, margin: Float): Int {
        // Without an attached "intro" there is no baseline, so max comes back unchanged.
        val intro = parts["intro"]?.takeIf { it.isAttached } ?: return max
        val base = intro.positionInRoot().y
        // Example: top 100, part y 500, intro y 200, margin 20 gives 380; the largest offset not
        // above max wins.
        return parts.values.filter { it.isAttached }
            .map { (top + it.positionInRoot().y - base - margin).roundToInt().coerceAtLeast(0) }
            .filter { it <= max }.maxOrNull() ?: max
    }
}
