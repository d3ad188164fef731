package com.bradania.submit.ui

import androidx.compose.ui.layout.LayoutCoordinates

/** Layout coordinates of a part and of the column it sits in. */
class SceneMark {
    /**
     * Both stay null until layout assigns them.
     */
    var part: LayoutCoordinates? = null
    var column: LayoutCoordinates? = null
}
