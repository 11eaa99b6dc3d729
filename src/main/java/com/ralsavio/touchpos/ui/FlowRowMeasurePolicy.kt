/*
 * Measures all children, computes each one's row position in a single pass, then places them in a
 * box as wide as maxWidth.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

/**
 * Wrapping flow layout: children are laid out left to right and move to a new
 * row when the next one would exceed the maximum width.
 */
internal object FlowRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val placeables = measurables.map {
            // Drops minWidth so children take their natural width, still capped at maxWidth.
            it.measure(constraints.copy(minWidth = 0))
        }
        val positions = ArrayList<Pair<Int, Int>>(placeables.size)
        var x = 0
        var y = 0
        var rowHeight = 0
        placeables.forEach { placeable: Placeable ->
            if (x + placeable.width > constraints.maxWidth && x > 0) {
                // Wraps only when the row is non-empty, so an over-wide child sits alone at x 0,
                // and y drops by the tallest child of the finished row.
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            positions += x to y
            x += placeable.width
            rowHeight = maxOf(rowHeight, placeable.height)
        }
        // Height is the last row's top plus its height, which is zero with no children.
        return layout(constraints.maxWidth, y + rowHeight) {
            placeables.forEachIndexed { i, placeable ->
                placeable.place(positions[i].first, positions[i].second)
            }
        }
    }
}
